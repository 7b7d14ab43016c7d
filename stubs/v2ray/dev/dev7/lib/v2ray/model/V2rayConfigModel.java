// Stand-in for the config model of the native Xray engine, which no registry serves: V2rayConfigs
// only creates an empty one.
package dev.dev7.lib.v2ray.model;

public class V2rayConfigModel {
}
