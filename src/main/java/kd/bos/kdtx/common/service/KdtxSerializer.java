/*
 * Turns stored bytes back into an object; no matching serializing method is declared here.
 */
package kd.bos.kdtx.common.service;

public interface KdtxSerializer {

    Object deserialize(byte[] bytes);
}
