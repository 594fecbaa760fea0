/*
 * Holds the app id of the distributed transaction service, kdtx, as its single constant.
 */
package kd.bos.kdtx.common.constant;

public enum AppInfo {

    /**
     * 分布式事务服务的appId
     */
    APP_ID("kdtx");

    private final String name;

    AppInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
