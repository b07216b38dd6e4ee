/*
 * Collects the device's carrier and local network details into the results map and, when a host
 * parameter is given, resolves that host through DNS. collect first reads the SIM operator,
 * network country ISO and network operator code from the telephony service. With the network-state
 * permission it then reads connectivity and network type, and, when connected, the local IP, the
 * gateway and up to two DNS servers. Last come the resolved addresses of master_host or host. A
 * value is written only when it is non-empty, so a missing key means the value could not be
 * obtained, and checkInterrupted is called between the steps.
 */
package com.volcengine.diagnosis;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.volcengine.listener.DiagnosisListener;
import com.volcengine.network.NetworkUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkInfoTest extends DiagnosisTest {
    @Override
    public final String getName() {
        return "GetNetworkInfo";
    }

    @Override
    public final void collect(ConcurrentHashMap results) {
        String simOperator;
        String networkCountryIso;
        String mobileCountryCode;
        String networkOperator;
        String localIp;
        // A missing telephony service turns every telephony value below into an empty string, so
        // none of the four telephony keys is written.
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            simOperator = telephonyManager.getSimOperator();
        } else {
            simOperator = "";
        }
        if (!TextUtils.isEmpty(simOperator)) {
            results.put("telecom_operator", simOperator);
        }
        checkInterrupted();
        if (telephonyManager != null) {
            networkCountryIso = telephonyManager.getNetworkCountryIso();
        } else {
            networkCountryIso = "";
        }
        if (!TextUtils.isEmpty(networkCountryIso)) {
            results.put("iso_country_code", networkCountryIso);
        }
        checkInterrupted();
        String countryOperator;
        // The first three characters of the network operator string form the country code, so
        // "12345" gives "123"; an empty string or one shorter than three characters yields
        // nothing.
        if (telephonyManager == null || TextUtils.isEmpty(countryOperator = telephonyManager.getNetworkOperator()) || countryOperator.length() < 3) {
            mobileCountryCode = "";
        } else {
            mobileCountryCode = countryOperator.substring(0, 3);
        }
        if (!TextUtils.isEmpty(mobileCountryCode)) {
            results.put("mobile_country_code", mobileCountryCode);
        }
        checkInterrupted();
        // At least five characters are required here, so a three- or four-character operator
        // string yields a country code but no network code.
        String networkOperatorCode;
        // Everything after the MCC, so "12345" gives "45" and "123456" gives "456".
        if (telephonyManager == null || TextUtils.isEmpty(networkOperatorCode = telephonyManager.getNetworkOperator()) || networkOperatorCode.length() < 5) {
            networkOperator = "";
        } else {
            networkOperator = networkOperatorCode.substring(3);
        }
        if (!TextUtils.isEmpty(networkOperator)) {
            results.put("mobile_network_code", networkOperator);
        }
        checkInterrupted();
        // Without the permission, connectivity, network type, local address, gateway and DNS are
        // all skipped.
        if (this.context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            boolean connected = NetworkUtils.isNetworkConnected(this.context);
            // A value already present under is_network_connected is kept rather than overwritten.
            if (!results.containsKey("is_network_connected")) {
                results.put("is_network_connected", Boolean.toString(connected));
            }
            checkInterrupted();
            String networkType = NetworkUtils.getNetworkType(this.context);
            if (!TextUtils.isEmpty(networkType)) {
                results.put("network_type", networkType);
            }
            checkInterrupted();
            // The address, gateway and DNS lookups run only while connected; a disconnected device
            // gets just the connectivity flag and the network type.
            if (connected) {
                if ("WIFI".equals(networkType)) {
                    try {
                        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            if (connectionInfo != null) {
                                // The WifiInfo address is an int with the first octet in its low
                                // byte, so 0x0100A8C0 formats as 192.168.0.1.
                                int ipAddress = connectionInfo.getIpAddress();
                                localIp = String.format("%d.%d.%d.%d", ipAddress & 255, (ipAddress >> 8) & 255, (ipAddress >> 16) & 255, (ipAddress >> 24) & 255);
                            } else {
                                localIp = "";
                            }
                        } else {
                            localIp = "";
                        }
                    } catch (Exception e) {
                        localIp = "";
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(localIp)) {
                        results.put("local_ip", localIp);
                    }
                    checkInterrupted();
                    String localGateway = "";
                    // The gateway comes from the DHCP info and is formatted with the same
                    // low-byte-first order as the Wi-Fi address.
                    WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo != null) {
                            int gatewayIp = dhcpInfo.gateway;
                            localGateway = String.format("%d.%d.%d.%d", gatewayIp & 255, (gatewayIp >> 8) & 255, (gatewayIp >> 16) & 255, (gatewayIp >> 24) & 255);
                        }
                    }
                    if (!TextUtils.isEmpty(localGateway)) {
                        results.put("local_gateway", localGateway);
                    }
                } else {
                    // First non-loopback IPv4 address of any interface
                    try {
                        // The labelled loop stops at the first match across all interfaces;
                        // running out of interfaces leaves localIp empty, and so does an
                        // exception.
                        Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
                        search:
                        while (true) {
                            if (networkInterfaces.hasMoreElements()) {
                                Enumeration inetAddresses = ((NetworkInterface) networkInterfaces.nextElement()).getInetAddresses();
                                while (true) {
                                    if (inetAddresses.hasMoreElements()) {
                                        InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                                            localIp = inetAddress.getHostAddress();
                                            break search;
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                localIp = "";
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        localIp = "";
                    }
                    if (!TextUtils.isEmpty(localIp)) {
                        results.put("local_ip", localIp);
                    }
                }
                checkInterrupted();
                // Only the first two DNS servers are kept, joined by a comma, so {a, b, c} becomes
                // "a,b"; an empty array writes nothing.
                String[] dnsServers = NetworkUtils.getDnsServers(this.context);
                StringBuilder sb = new StringBuilder();
                if (dnsServers.length > 0) {
                    sb.append(dnsServers[0]);
                    if (dnsServers.length > 1) {
                        sb.append(",");
                        sb.append(dnsServers[1]);
                    }
                }
                String localDns = sb.toString();
                if (!TextUtils.isEmpty(localDns)) {
                    results.put("local_dns", localDns);
                }
            }
            checkInterrupted();
        }
        // master_host is used when it is non-empty; otherwise host is used, even if it is empty or
        // absent.
        if (this.params.containsKey("master_host") || this.params.containsKey("host")) {
            String host;
            if (TextUtils.isEmpty((String) this.params.get("master_host"))) {
                host = (String) this.params.get("host");
            } else {
                host = (String) this.params.get("master_host");
            }
            HashMap resolveResult = new HashMap();
            InetAddress[] resolved = null;
            String useTime = null;
            long resolveStart = 0L;
            try {
                resolveStart = System.currentTimeMillis();
                // Elapsed time is measured on both the success and the unknown-host paths, and the
                // finally block stores the addresses, or null on failure, in resolveResult, where
                // they are read back below.
                resolved = InetAddress.getAllByName(host);
                if (resolved != null) {
                    useTime = "" + (System.currentTimeMillis() - resolveStart);
                }
            } catch (UnknownHostException e) {
                resolved = null;
                useTime = "" + (System.currentTimeMillis() - resolveStart);
                e.printStackTrace();
            } finally {
                resolveResult.put("remoteInet", resolved);
                resolveResult.put("useTime", useTime);
            }
            InetAddress[] addresses = (InetAddress[]) resolveResult.get("remoteInet");
            String dnsResolver;
            if (addresses != null) {
                String joined = "";
                for (InetAddress address : addresses) {
                    joined += address.getHostAddress() + ",";
                }
                dnsResolver = joined.substring(0, joined.length() - 1);
            } else {
                dnsResolver = "";
            }
            if (!TextUtils.isEmpty(dnsResolver)) {
                results.put("dns_resolver", dnsResolver);
            }
        }
    }

    public NetworkInfoTest(Context context, Map params, ConcurrentHashMap sharedResults, DiagnosisListener diagnosisListener) {
        super(context, params, sharedResults, diagnosisListener, 2);
    }
}
