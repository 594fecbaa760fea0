package kd.bos.kdtx.sdk.session;

import kd.sdk.annotation.SdkPublic;

/**
 * 分布式事务session
 */
@SdkPublic
public interface Session {
}
