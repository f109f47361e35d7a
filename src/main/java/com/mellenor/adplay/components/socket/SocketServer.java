/*
 * Accepts any number of TCP clients, reads newline-terminated messages from each on its own thread
 * and can send one line to all of them. startMasterServer runs an accept loop on a pool thread.
 * For each client it tunes the socket, reports the client's address, adds a ClientHandler to the
 * shared list and starts a thread for it. Each handler passes received lines to the
 * SlaveMessageListener and removes itself from the list when its stream ends or fails. stopServer
 * closes the listening socket, every handler and the pool.
 */
package com.mellenor.adplay.components.socket;

import com.mellenor.adplay.components.socket.listener.SlaveMessageListener;
import com.mellenor.adplay.components.socket.network.PriorityThreadFactory;
import com.mellenor.adplay.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {
    private static final String TAG = "SocketServer";
    /**
     * Assigned on the pool thread, so it stays null until the accept task starts; stopServer
     * checks for that.
     */
    private ServerSocket serverSocket;

    // 存储所有连接的客户端处理器
    private List<ClientHandler> clientHandlers = new ArrayList<>();
    private ExecutorService executorService;

    /**
     * The accept loop holds one of these ten threads while the server runs; the rest carry queued
     * sends.
     */
    public SocketServer(){
        // 创建固定大小为 10 的线程池
        executorService = Executors.newFixedThreadPool(10, new PriorityThreadFactory(Thread.MAX_PRIORITY));
    }

    // 启动服务器
    public void startMasterServer(int port, SlaveMessageListener listener) {
        // 使用 ExecutorService 公用线程池启动服务端
        executorService.execute(() -> {
            try {
                serverSocket = new ServerSocket(port);
                LogUtil.info(TAG,"MasterServer started on port: " + port);
                // Ends when stopServer closes the socket: accept throws, the outer catch prints it
                // and the task returns.
                while (!serverSocket.isClosed()) {
                    Socket clientSocket = serverSocket.accept();  // 等待客户端连接
                    try {
                        clientSocket.setTcpNoDelay(true);  // 禁用Nagle算法
                        clientSocket.setSendBufferSize(1024 * 1024);  // 设置更大的发送缓冲区
                        clientSocket.setReceiveBufferSize(1024 * 1024);  // 设置更大的接收缓冲区
                    } catch (IOException e) {
                        // 客户端已断开：关闭它，继续接受其他客户端
                        e.printStackTrace();
                        // The client is dropped before the listener or the list ever see it.
                        clientSocket.close();
                        continue;
                    }
                    LogUtil.info(TAG,"Client connected: " + clientSocket.getInetAddress().getHostAddress());
                    // Runs on the accept thread, so a slow callback delays accepting the next
                    // client.
                    listener.onSlaveConnected(clientSocket.getInetAddress().getHostAddress());
                    // 创建一个新的 ClientHandler 来处理客户端通信
                    ClientHandler clientHandler = new ClientHandler(clientSocket, listener);
                    // Handlers remove themselves from their own threads and broadcastMessage
                    // iterates this list, so all three places share this lock.
                    synchronized (clientHandlers) {
                        clientHandlers.add(clientHandler);  // 将客户端处理器存入列表中
                    }

                    // A plain thread outside the pool, so the number of clients is not bounded by
                    // the pool size.
                    new Thread(clientHandler).start();  // 启动一个新线程处理客户端
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 停止服务器
    public void stopServer() {
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
            // 关闭所有客户端连接（遍历副本，closeConnection 会从列表中移除自身）
            for (ClientHandler clientHandler : new ArrayList<>(clientHandlers)) {
                clientHandler.closeConnection();
            }
            executorService.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 群发消息给所有连接的客户端
    public void broadcastMessage(String message) {
        LogUtil.info(TAG, "broadcastMessage message=" +  message);
        synchronized (clientHandlers) {
            // A handler whose thread has not yet opened its writer skips the message.
            for (ClientHandler clientHandler : clientHandlers) {
                clientHandler.sendMessage(message);
                LogUtil.info(TAG, "broadcastMessage client={} message={}",clientHandler.clientSocket.getRemoteSocketAddress(), message);
            }
        }
    }

    // 内部类处理客户端连接
    private class ClientHandler implements Runnable {
        private Socket clientSocket;
        private PrintWriter out;
        private BufferedReader in;
        private SlaveMessageListener slaveMessageListener;
        private boolean isConnected = true;

        public ClientHandler(Socket socket, SlaveMessageListener slaveMessageListener) {
            this.clientSocket = socket;
            this.slaveMessageListener = slaveMessageListener;
        }

        @Override
        public void run() {
            // Streams are opened on the handler's own thread; until then sendMessage finds out
            // null and drops messages.
            try {
                // 获取输出流（用于向客户端发送消息）
                out = new PrintWriter(clientSocket.getOutputStream(), true);

                // 获取输入流（用于接收客户端消息）
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                String message;

                // 监听客户端发送的消息
                while (isConnected) {
                    // Blocks until a full line arrives; closeConnection from another thread closes
                    // the socket and makes this throw.
                    message = in.readLine();  // 读取客户端发送的消息
                    if (message == null) break;  // 客户端断开连接
                    LogUtil.info(TAG,"Received from client: " + message);
                    slaveMessageListener.onReceiveSlaveMessage(message);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // May follow a close by stopServer; removing an absent element and closing closed
                // streams have no further effect.
                closeConnection();
            }
        }

        // 发送消息给客户端
        public void sendMessage(String message) {
            if (out != null && isConnected) {
                executorService.execute(() -> {
                    out.println(message);  // 向客户端发送消息
                    out.flush();
                });

            }
        }

        // 关闭客户端连接
        public void closeConnection() {
            isConnected = false;
            try {
                synchronized (clientHandlers) {
                    // Removed before closing, so broadcasts stop reaching this handler as soon as
                    // the lock is free.
                    clientHandlers.remove(this);
                }

                if (clientSocket != null && !clientSocket.isClosed()) {
                    clientSocket.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
