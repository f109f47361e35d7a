/*
 * Publishes and looks up a DNS-SD service of type _http._tcp. under one fixed name through
 * Android's NsdManager, so one device can find another's socket server. registerService advertises
 * the given port and only logs the outcome. discoverServices browses the same type and resolves
 * each found service whose name matches. It then connects the helper's single SocketClient to the
 * resolved host and port and reports "ip:port" to the listener.
 */
package com.mellenor.adplay.components.socket.network;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alibaba.fastjson.JSON;
import com.mellenor.adplay.components.socket.SocketClient;
import com.mellenor.adplay.components.socket.listener.MasterMessageListener;
import com.mellenor.adplay.utils.LogUtil;

public class NsdHelper {
    // 定义 TAG 常量，用于日志输出时标识当前类
    private static final String TAG = "NsdHelper";

    // 定义服务名称常量，用于注册服务和发现服务
    private static final String SERVICE_NAME = "ZSYMService";

    // NsdManager 实例，用于注册和发现服务
    private NsdManager mNsdManager;

    // 注册服务时使用的 NsdServiceInfo，描述了服务的基本信息
    private NsdServiceInfo mServiceInfo;

    // SocketClient 实例，用于连接和通信的客户端
    private SocketClient socketClient;

    // 构造函数，初始化 NsdManager 和 SocketClient
    public NsdHelper(Context context) {
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // One client per helper, so every resolved service is handed to the same SocketClient.
        socketClient = new SocketClient();
    }

    // 注册服务方法，通过指定端口注册一个 NSD 服务
    public void registerService(int port) {
        // 创建 NsdServiceInfo 对象，并设置服务的基本属性
        mServiceInfo = new NsdServiceInfo();
        mServiceInfo.setServiceName(SERVICE_NAME);  // 设置服务名称
        // Must equal the type browsed in discoverServices, or the two sides never meet.
        mServiceInfo.setServiceType("_http._tcp.");         // 设置服务类型
        // On the discovering side this port comes back in the resolved service info and goes to
        // connectToServer.
        mServiceInfo.setPort(port);                                 // 设置服务端口
        // 调用 NsdManager 的 registerService 方法来注册服务
        mNsdManager.registerService(mServiceInfo, NsdManager.PROTOCOL_DNS_SD,
                new NsdManager.RegistrationListener() {
                    // 当服务注册成功时的回调方法
                    @Override
                    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                        // Registration callbacks only log; a failure is not retried or reported to
                        // the caller.
                        LogUtil.info(TAG, "onServiceRegistered NsdServiceInfo={}",JSON.toJSONString(serviceInfo));
                    }

                    // 当服务注册失败时的回调方法
                    @Override
                    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        LogUtil.info(TAG, "onRegistrationFailed serviceInfo={} errorCode={}",JSON.toJSONString(serviceInfo),errorCode);
                    }

                    // 当服务注销成功时的回调方法
                    @Override
                    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                        LogUtil.info(TAG, "onServiceUnregistered serviceInfo={}",JSON.toJSONString(serviceInfo));
                    }

                    // 当服务注销失败时的回调方法
                    @Override
                    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        LogUtil.info(TAG, "onUnregistrationFailed serviceInfo={} errorCode={}",JSON.toJSONString(serviceInfo),errorCode);
                    }
                });
        // Registration is asynchronous: this line only means the request was made, and the outcome
        // arrives in the callbacks above.
        LogUtil.info(TAG, "registerService start");
    }

    // 发现服务方法，通过 MasterMessageListener 监听服务的发现
    public void discoverServices(MasterMessageListener masterMessageListener) {
        // 创建一个发现监听器，用于处理服务发现事件
        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            // 当服务发现启动时的回调方法
            @Override
            public void onDiscoveryStarted(String serviceType) {
                LogUtil.info(TAG, "onDiscoveryStarted");
            }

            // 当找到服务时的回调方法
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Called for each service of the browsed type that NsdManager reports, whatever
                // its name.
                LogUtil.info(TAG, "onServiceFound serviceInfo={}",JSON.toJSONString(serviceInfo));
                // 检查找到的服务是否与目标服务名称匹配
                if (serviceInfo.getServiceName().equals(SERVICE_NAME)) {
                    // A new ResolveListener per found service; resolving yields the host address
                    // and port that discovery alone does not give.
                    mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                        // 当服务解析失败时的回调方法
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // A failed resolve is only logged and not retried here.
                            LogUtil.info(TAG, "onResolveFailed serviceType={} errorCode={}",JSON.toJSONString(serviceInfo),errorCode);
                        }
                        // 当服务解析成功时的回调方法
                        @Override
                        public void onServiceResolved(NsdServiceInfo serviceInfo) {
                            String serverIp = serviceInfo.getHost().getHostAddress(); // 获取服务主机的 IP 地址
                            int serverPort = serviceInfo.getPort();                   // 获取服务端口
                            LogUtil.info(TAG, "onServiceResolved host={} port={}",serverIp,serverPort);
                            // 使用 SocketClient 连接到服务器
                            socketClient.connectToServer(serverIp, serverPort, masterMessageListener);
                            // Reported right after the connect is queued, before it is known
                            // whether the connection succeeds.
                            masterMessageListener.onDiscoverServer(serverIp+":"+serverPort);
                        }
                    });
                }
            }

            // 当服务丢失时的回调方法
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // A lost service is only logged; any connection made to it is not closed here.
                LogUtil.info(TAG, "onServiceLost serviceInfo={}",JSON.toJSONString(serviceInfo));
            }

            // 当服务发现停止时的回调方法
            @Override
            public void onDiscoveryStopped(String serviceType) {
                LogUtil.info(TAG, "onDiscoveryStopped serviceType={}",serviceType);
            }

            // 当启动服务发现失败时的回调方法
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.info(TAG, "onStartDiscoveryFailed serviceType={} errorCode={}",serviceType,errorCode);
            }

            // 当停止服务发现失败时的回调方法
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LogUtil.info(TAG, "onStopDiscoveryFailed serviceType={} errorCode={}",serviceType,errorCode);
            }
        };

        // 调用 NsdManager 的 discoverServices 方法来启动服务发现
        mNsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        // Discovery keeps running and reporting through the listener until NsdManager is told to
        // stop it; each call starts a separate browse.
        LogUtil.info(TAG, "discoverServices start");
    }
}
