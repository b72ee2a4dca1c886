/*
 * WebSocket endpoint at /linkageWS that sends a video address to each client whenever the tag in
 * TerminalEventConsts.videoUrlMap changes. Opening a connection stores the session, adds the
 * instance to the static set, raises the counter and schedules pollVideoTag every 5 seconds. All
 * connections share the one poller thread, so their checks run one after another. Closing removes
 * the instance, cancels its task and lowers the counter.
 */
package com.ai.bss.dmp.websocket;

import com.ai.bss.terminal.event.constant.TerminalEventConsts;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @des Linkage 的websocket
 */
@Component
@ServerEndpoint("/linkageWS")
@EnableConfigurationProperties
public class LinkageWebsocket {
    private static final Logger log = LoggerFactory.getLogger(LinkageWebsocket.class);

    //   静态变量，用来记录当前在线连接数
    private static int onlineCount = 0;
    //  concurrent包的线程安全Set ,用来存放每个客户的对象的websocket
    private static CopyOnWriteArraySet<LinkageWebsocket> webSocketSet = new CopyOnWriteArraySet<>();

    // 视频标识轮询线程
    private static final ScheduledExecutorService videoTagPoller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "linkage-video-poller");
        // Daemon, so the poller thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        return t;
    });

    /**
     * Set on the thread that opens the connection and read in onClose, which may run on another
     * thread; volatile makes the stored task visible there.
     */
    private volatile ScheduledFuture<?> videoTagTask;


//    与某个客户端的连接对象，需要通过他来给客户端发送数据
    private Session session;


    private static LinkageWebsocket linkageWebsocket;

    @PostConstruct
    public void init(){
        // Holds the Spring-managed bean, which is not the same object as the per-connection
        // instances the WebSocket container creates under its default configurator.
        linkageWebsocket = this;
    }

    /**
     * A value of 0 means no tag has been seen, and pollVideoTag then skips the push.
     */
    Long oldTag = 0L; // 视频旧标识
    Long nowTag = 0L; // 视频当前标识

    /**
     * 连接建立成功调用的方法*/
    @OnOpen
    public void onOpen(Session session) throws Exception{

        this.session = session;
        webSocketSet.add(this);
        addOnlineCount();
        log.debug("统计图表有新窗口开始监听:当前在线人数为" + getOnlineCount());

        // 轮询视频标识，标识变化时推送视频地址
        initFirstOpen();


    }


    private void initFirstOpen() throws Exception {

        // 获取视频新旧标签
        oldTag = Long.parseLong(TerminalEventConsts.videoUrlMap.get("tag") == null ? "0" : TerminalEventConsts.videoUrlMap.get("tag").toString());

        // 隔5秒执行一次
        videoTagTask = videoTagPoller.scheduleWithFixedDelay(this::pollVideoTag, 0, 5, TimeUnit.SECONDS);

    }


    private void pollVideoTag() {
        try {
            // A missing tag reads as 0; a non-numeric tag throws NumberFormatException, which is
            // caught below.
            nowTag = Long.parseLong(TerminalEventConsts.videoUrlMap.get("tag") == null ? "0" : TerminalEventConsts.videoUrlMap.get("tag").toString());

            // Example: oldTag 0 and nowTag 7 gives no push, and oldTag becomes 7; a later nowTag
            // of 8 pushes the url. If the tag is then removed, 8 against 0 also pushes.
            if (oldTag.longValue() != 0L && oldTag.longValue() != nowTag.longValue()) {
                // 进行推送视频
                sendMessage(TerminalEventConsts.videoUrlMap.get("url").toString());
            }

            oldTag = nowTag;
        } catch (Exception e) {
            log.error("error:", e);
            // An exception thrown from a fixed-delay task stops all later runs, so any failure
            // ends polling for this connection only.
            throw new IllegalStateException(e);
        }
    }


    /**
     * 连接关闭调用的方法
     */
    @OnClose
    public void onClose(){
        webSocketSet.remove(this); //从set中删除

        // Reading the volatile field once keeps the null check and the cancel on the same task.
        ScheduledFuture<?> task = videoTagTask;
        if (task != null) {
            // false lets a poll already in progress finish rather than interrupting it mid-send.
            task.cancel(false);
        }

        subOnlineCount();
        log.debug("有一连接关闭！当前在线人数为" + getOnlineCount());

    }


    /**
     * 收到客户端消息调用的方法
     * <p>
     * @param message
     */
    @OnMessage
    public void onMessage(String message, Session session){
        log.debug("收到来自窗口的信息:" + message);
    }


    /**
     * 监听异常
     *
     * @param error
     */
    @OnError
    public void onError(Session session, Throwable error){
        log.error("error:", error);
    }


    /**
     * 发送消息
     *
     * @param message
     * @throws IOException
     */
    public void sendMessage(String message) throws IOException{
        // Blocking send on the poller thread; an IOException here propagates into pollVideoTag.
        this.session.getBasicRemote().sendText(message);
    }


    public static synchronized int getOnlineCount(){
        return onlineCount;
    }

    /**
     * synchronized on the class because onlineCount is a plain static int shared by all
     * connections.
     */
    public static synchronized void addOnlineCount(){
        LinkageWebsocket.onlineCount++;
    }

    public static synchronized void subOnlineCount(){
        LinkageWebsocket.onlineCount--;
    }


}
