// Stand-in for the platform's SDK marker annotation.
package kd.sdk.annotation;

public @interface ScriptDeprecated {
}
