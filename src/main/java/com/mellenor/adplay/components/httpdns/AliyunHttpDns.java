/*
 * Resolves host names for OkHttp through the HTTPDNS service held by the application, and falls
 * back to the system resolver when that yields no addresses. createHttpDnsService builds that
 * service. It pre-resolves the two CDN and site hosts and allows expired cached addresses to be
 * returned. lookup must only run after the application has made the service available.
 */
package com.mellenor.adplay.components.httpdns;

import android.content.Context;

import com.alibaba.sdk.android.httpdns.HTTPDNSResult;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.RequestIpType;
import com.mellenor.adplay.MellenorApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class AliyunHttpDns implements Dns {
    public static HttpDnsService createHttpDnsService(Context context) {
        HttpDnsService service = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");
        ArrayList<String> location = new ArrayList<>(Arrays.asList("www.vendor.example", "cdn.vendor.example"));
        service.setPreResolveHosts(location);
        // Lets cached addresses be returned after their lifetime has passed rather than leaving
        // the lookup empty.
        service.setExpiredIPEnabled(true);
        return service;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        // A synchronous query; RequestIpType.auto asks for the address families that suit the
        // current network.
        HTTPDNSResult result = MellenorApplication.getHttpDnsService().getHttpDnsResultForHostSync(host, RequestIpType.auto);
        List<InetAddress> addresses = new ArrayList<>();
        try {
            if (result.getIps() != null) {
                for (String ip : result.getIps()) {
                    addresses.add(InetAddress.getByName(ip));
                }
            }

            if (result.getIpv6s() != null) {
                for (String ipv6 : result.getIpv6s()) {
                    addresses.add(InetAddress.getByName(ipv6));
                }
            }
        } catch (UnknownHostException ignore) {}

        // An empty result, including one where every parse failed, is resolved by the system DNS
        // instead.
        if (!addresses.isEmpty()) {
            return addresses;
        }

        return Dns.SYSTEM.lookup(host);
    }
}
