// Stand-in for the platform's transaction listener.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
