/*
 * Keeps a TCP connection to a server open, answers each received line with a JSON receipt and
 * passes the raw line to a MasterMessageListener. connectToServer queues connect on a shared
 * five-thread pool. connect opens the socket, then listenForMessages starts a read loop and, once
 * per client, a watchdog. When the read loop ends it closes the socket, and the watchdog, checking
 * every two seconds, reconnects whenever the socket is null or closed.
 */
package com.mellenor.adplay.components.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellenor.adplay.components.socket.listener.MasterMessageListener;
import com.mellenor.adplay.components.socket.network.PriorityThreadFactory;
import com.mellenor.adplay.utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient {

    private static final String TAG = "SocketClient";

    private String serverIp;    // 服务器IP
    private int port;           // 服务器端口
    private Socket socket;
    private PrintWriter out;    // 用于发送消息给服务器
    private BufferedReader in;  // 用于接收服务器的消息
    private boolean isConnected = false;    // 连接状态
    private boolean watching = false;       // 看门狗（断线重连）是否已启动

    private MasterMessageListener masterMessageListener;        // 消息接收处理器

    private ExecutorService executorService;

    /**
     * The watchdog never returns, so it holds one of these five threads for the life of the
     * client.
     */
    public SocketClient(){
        // 创建一个固定大小的线程池，最多有 5 个并发执行的任务
        executorService = Executors.newFixedThreadPool(5, new PriorityThreadFactory(Thread.MAX_PRIORITY));
    }

    // 启动客户端，连接到服务器
    public void connectToServer(String serverIp, int port, MasterMessageListener messageListener) {
        this.serverIp = serverIp;
        this.port = port;
        this.masterMessageListener = messageListener;

        // 使用 ExecutorService 公用线程池执行任务
        executorService.execute(this::connect);
    }

    /**
     * On failure isConnected stays false and the watchdog is started if needed, so the connection
     * is retried.
     */
    private void connect() {
        try {
            socket = new Socket(serverIp, port);  // 连接到服务器
            socket.setTcpNoDelay(true);  // 禁用Nagle算法
            socket.setSendBufferSize(1024 * 1024);  // 设置更大的发送缓冲区
            socket.setReceiveBufferSize(1024 * 1024);  // 设置更大的接收缓冲区

            // 获取输出流（用于向服务器发送消息）
            out = new PrintWriter(socket.getOutputStream(), true);

            // 获取输入流（用于接收服务器消息）
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            isConnected = true;
            LogUtil.info(TAG,"Connected to server: " + serverIp);

            // 启动消息监听线程
            listenForMessages();
        } catch (Exception e) {
            e.printStackTrace();
            isConnected = false;
            // 首次连接失败也启动看门狗，由它重试
            if (!watching) listenForMessages();
        }
    }

    // 发送消息给服务器
    public void sendMessage(String message) {
        // Messages are dropped without notice while not connected, and the call returns before the
        // line is written.
        if (out != null && isConnected) {
            // 使用 ExecutorService 公用线程池执行任务
            executorService.execute(() -> {
                out.println(message);  // 发送给服务器消息并换行
                out.flush();  // 刷新输出流
            });
        }
    }

    // 启动一个线程监听服务器的消息
    private void listenForMessages() {
        // 使用 ExecutorService 公用线程池执行任务；看门狗只启动一个，重连后沿用
        if (!watching) {
            watching = true;
            executorService.execute(() -> {
                // 每隔 2 秒执行一次任务
                while (true){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 断开后 isConnected() 仍为 true，要看 socket 是否已被 closeConnection 关闭
                    if (socket == null || socket.isClosed()) {
                        // A failed connect here finds watching already true, so it starts nothing
                        // new and the next try comes two seconds later.
                        connect();
                        LogUtil.info(TAG, "reconnect");
                    }
                }
            });
        }

        // After a failed first connect isConnected is false, so this task skips the loop and only
        // runs closeConnection.
        executorService.execute(() -> {
            try {
                while (isConnected) {
                    // 从服务器获取消息
                    String serverMessage = in.readLine();
                    if (serverMessage == null) break;  // 断开连接时结束
                    LogUtil.info(TAG,"Received from server: " + serverMessage);

                    JSONObject messageInfo = JSON.parseObject(serverMessage);
                    // A line {"id":1} is echoed as {"id":1,"clientTime":<local millis>}, while the
                    // listener still gets the unstamped text; a line that is not a JSON object
                    // throws, which ends the loop and closes the connection.
                    messageInfo.put("clientTime", System.currentTimeMillis());
                    // 向服务器发送回执
                    out.println(messageInfo.toJSONString());

                    // 处理自定义消息逻辑
                    masterMessageListener.onReceiveMasterMessage(serverMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeConnection();
            }
        });
    }

    // 中断和服务器的连接
    public void closeConnection() {
        // The watchdog reconnects on a closed socket, so this drops the current connection rather
        // than stopping the client.
        isConnected = false;
        try {
            // Closing the socket also makes a blocked readLine throw, which ends the read loop.
            if (socket != null) socket.close();
            if (out != null) out.close();
            if (in != null) in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
