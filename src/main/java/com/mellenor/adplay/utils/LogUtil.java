/*
 * Formats messages by filling {} placeholders and writes them to logcat under one fixed tag, with
 * the caller's tag in brackets. In debug mode each message is also emitted over a Socket.IO
 * socket. Errors go to MobclickAgent when a Context is supplied.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import io.socket.client.Socket;

public class LogUtil {

  public static boolean IS_DEBUG = false;
  private static String EVENT = "ANDROID_LOGS";
  private static String TAG = "LogUtil";

  private static Socket mSocket;

  /**
   * 开启调试模式，通过 socket 发送日志
   */
  public static void enableSendDebugInfo(Socket socket) {
    // The flag is set before logging, so this line is itself sent if the socket is connected.
    mSocket = socket;
    IS_DEBUG = true;
    info(TAG, "enableSendDebugInfo socket={}", socket);
  }

  /**
   * 关闭调试模式
   */
  public static void disableSendDebugInfo() {
    // mSocket is kept; only the flag stops sending.
    IS_DEBUG = false;
    info(TAG, "disableSendDebugInfo");
  }


  public static void info(String tag, String content, Object... args) {
    // Any exception is swallowed, so info never throws into the caller.
    try {
      String msg = format(content, args);
      Log.i(TAG, "[" + tag + "] " + msg);
      sendDebugInfo(msg, false);
    } catch (Exception e) {
    }
  }

  public static void error(String tag, Throwable throwable, String msg, Object... args) {
    error(tag, null, throwable, msg, args);
  }

  public static void error(String tag, String msg, Object... args) {
    error(tag, null, null, msg, args);
  }

  public static void error(String tag, Context context, String msg, Object... args) {
    error(tag, context, null, msg, args);
  }

  public static void error(String tag, Context context, Throwable throwable, String msg, Object... args) {
    String info = format(msg, args);
    if (throwable != null) {
      info = info + " exception=" + throwable.getMessage();
    }
    Log.e(TAG, "[" + tag + "] " + info);
    if (context != null) {
      if (throwable != null) {
        // The Throwable is reported when present; otherwise the formatted text is reported.
        MobclickAgent.reportError(context, throwable);
      } else {
        MobclickAgent.reportError(context, info);
      }
    }
    sendDebugInfo(info, true);
  }


  private static void sendDebugInfo(String info, boolean isError) {
    if (IS_DEBUG && mSocket != null && mSocket.connected()) {
      if (isError) {
        // Error lines get a marker prefix; info lines are sent as they are.
        mSocket.emit(EVENT, "【ERROR】" + info);
      } else {
        mSocket.emit(EVENT, info);
      }
    }
  }

  // 依次用参数替换消息中的 {} 占位符
  private static String format(String msg, Object... args) {
    try {
      if (msg != null && args != null && args.length > 0) {
        // Each argument fills the next {}. Extra arguments are ignored and leftover placeholders
        // stay. Example: format("a={},b={}", 1) gives "a=1,b={}". quoteReplacement keeps $ and \
        // in arguments literal.
        for (int i = 0; i < args.length && msg.indexOf("{}") > -1; i++) {
          msg = msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(args[i])));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return msg;
  }
}
