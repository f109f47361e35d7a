/*
 * Resolves host names for OkHttp by asking the HTTPDNS service for an IP first and falling back to
 * the system resolver when it returns none.
 */
package com.mellenor.adplay.components.httpdns;

import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.mellenor.adplay.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpDns implements Dns {

    private HttpDnsService httpdns;
    private static OkHttpDns instance;

    private OkHttpDns(HttpDnsService httpdns) {
        this.httpdns = httpdns;
    }

    /**
     * Only the service from the first call is kept; later arguments are ignored.
     */
    public static OkHttpDns getInstance(HttpDnsService httpdns) {
        if (instance == null) {
            instance = new OkHttpDns(httpdns);
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        // 通过HTTPDNS获取IP
        String ip = httpdns.getIpByHostAsync(host);
        if (ip != null) {
            // An IP literal is parsed by getAllByName without a network lookup, giving a
            // one-element list.
            List<InetAddress> inetAddresses = Arrays.asList(InetAddress.getAllByName(ip));
            LogUtil.info("OkHttpDns", "inetAddresses:" + inetAddresses);
            return inetAddresses;
        } else {
            // 否则，使用默认DNS
            return Dns.SYSTEM.lookup(host);
        }
    }
}
