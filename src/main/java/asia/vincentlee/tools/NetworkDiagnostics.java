/*
 * Assembles a plain-text connection report from several parts. It records the app version, device,
 * WebView package, phone clock and the active network's transport and validation state, plus the
 * page error passed in by the caller. It then probes two fixed hosts, each with a DNS lookup and
 * an HTTPS HEAD request. Every probe catches its own failure and writes it into the text, so one
 * failure never stops the report. The HTTP call can block up to the 8-second connect and read
 * timeouts per host.
 */
package asia.vincentlee.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class NetworkDiagnostics {
    public static String run(Context context, String pageError) {
        StringBuilder out = new StringBuilder("Nimbus 工具箱连接诊断\n");
        try {
            out.append("应用版本：").append(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName).append('\n');
        } catch (Exception ignored) {}
        out.append("系统：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append('\n');
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        out.append("WebView：").append(webViewPackage == null ? "未知"
                    : webViewPackage.packageName + " " + webViewPackage.versionName)
                .append('\n');
        out.append("手机时间：").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date()))
                .append('\n');

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // The order of checks decides the label when several transports are present: VPN wins over
        // Wi-Fi, and Wi-Fi over cellular.
        out.append("网络：").append(caps == null ? "无活动网络"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "VPN"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "移动数据"
                : "其他").append('\n');
        // With no capabilities at all, the network is reported as not validated.
        out.append("系统网络验证：").append(caps != null && caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? "通过" : "未通过").append('\n');
        out.append("页面错误：").append(pageError == null ? "未记录" : pageError).append("\n\n");

        for (String host : new String[] { "api.toolbox.example", "class.toolbox.example" }) {
            out.append(host).append('\n');
            try {
                InetAddress[] addresses = InetAddress.getAllByName(host);
                // Only success or failure is recorded; the resolved addresses are never written
                // out.
                out.append("DNS：").append(addresses.length > 0 ? "成功" : "未返回结果").append('\n');
            } catch (Exception e) {
                out.append("DNS：失败（").append(e.getClass().getSimpleName()).append("）\n");
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://" + host + "/").openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                // HEAD without following redirects means the first status, such as 301, is
                // reported as-is, and any status counts as a reply.
                connection.setRequestMethod("HEAD");
                connection.setInstanceFollowRedirects(false);
                out.append("原生 HTTPS：HTTP ").append(connection.getResponseCode()).append('\n');
            } catch (Exception e) {
                out.append("原生 HTTPS：失败（").append(e.getClass().getSimpleName()).append("）\n");
                String message = e.getMessage();
                // The message is flattened and truncated through clean so it adds one bounded line
                // to the report.
                if (message != null) out.append(clean(message, 220)).append('\n');
            } finally {
                // The connection is released whether or not the request failed.
                if (connection != null) connection.disconnect();
            }
            out.append('\n');
        }
        out.append("若 Edge 正常而此处失败，请检查工具箱的 WLAN/移动数据权限、VPN 分应用设置或广告过滤。")
                .append("诊断不读取登录凭据，也不会自动上传。");
        return out.toString();
    }

    private static String clean(String value, int max) {
        // Replaces each CR and LF with a space, then cuts the text to max characters, so a
        // 300-character message keeps its first 220.
        String line = value.replaceAll("[\\r\\n]", " ");
        return line.substring(0, Math.min(line.length(), max));
    }
}
