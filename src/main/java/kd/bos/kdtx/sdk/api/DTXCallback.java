package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.sdk.annotation.SdkPublic;

/**
 * 二方调用的回调：本进程内的应用直接处理分支，不再查找该应用的服务
 */
@SdkPublic
public interface DTXCallback extends DtxBranchDispatchService {
}
