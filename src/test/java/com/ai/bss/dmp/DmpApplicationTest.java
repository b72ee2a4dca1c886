/*
 * Starts the whole application on a random port with image_path pointed at target/test-images/,
 * after launching the IoT security server as a separate JVM that the authentication filter asks
 * about tokens. The top-level tests check the registered filter bean and its settings, the serving
 * of image files, and the WebSocket push of a video URL. The nested tests build IotSecFilter
 * instances and drive them with mock requests and chains. State is shared across tests: the static
 * TerminalEventConsts.videoUrlMap, the IotSessionManager singleton, and the server process on port
 * 8090, which must be listening before any test runs.
 */
package com.ai.bss.dmp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ai.bss.dmp.websocket.LinkageWebsocket;
import com.ai.bss.infrastructure.util.InvalidSessionIdException;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.event.constant.TerminalEventConsts;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The service as DmpApplication starts it, asking the IoT security stand-in (stubs/IotSecServer.java, started
 * here) at the addresses of application.properties.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "image_path=file:target/test-images/")
class DmpApplicationTest {

    /**
     * The server process is held for the whole class so that stopIotSec can end it after the last
     * test.
     */
    private static Process iotSec;

    @LocalServerPort
    private int port;

    /**
     * Autowired by type; if several FilterRegistrationBean beans existed, Spring would fall back
     * to the field name myFilter as the bean name.
     */
    @Autowired
    private FilterRegistrationBean<?> myFilter;

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void startIotSec() throws Exception {
        // Using the launcher of the running JVM runs the single-file source under the same JDK,
        // and the plain "java" on the PATH is used only when the command is unknown.
        String java = ProcessHandle.current().info().command().orElse("java");
        // The script path is relative, so the tests must run from the project root, and inheritIO
        // mixes the server's output into the test log.
        iotSec = new ProcessBuilder(java, "stubs/IotSecServer.java").inheritIO().start();
        // Polls until a connection succeeds, making 101 attempts 200 ms apart (about 20 seconds),
        // then rethrows the last failure so the whole class fails.
        for (int tries = 0; ; tries++) {
            // 8090 is fixed here and must match the port in the userInfoUrl and listPrivEntityUrl
            // settings checked below.
            try (Socket up = new Socket("localhost", 8090)) {
                return;
            } catch (IOException notYet) {
                if (tries == 100) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopIotSec() {
        // Without this the server JVM would outlive the run and keep port 8090 bound.
        iotSec.destroy();
    }

    @Test
    void startsWithIotSecFilterRegisteredWithTheSettings() {
        assertThat(myFilter.getFilter()).isInstanceOf(IotSecFilter.class);
        assertThat(myFilter.getInitParameters())
                .containsEntry("ALLOWPATH", "/linkageWS")
                .containsEntry("userInfoUrl", "http://localhost:8090/iot/sec/userInfo")
                .containsEntry("listPrivEntityUrl", "http://localhost:8090/iot/sec/listPrivEntity")
                .containsEntry("authenticatingEnable", "true");
    }

    @Test
    void servesTheFilesOfImagePathUnderImageUrl() throws IOException {
        // The folder is the one image_path names in @SpringBootTest, and it is filled before any
        // request.
        Path folder = Files.createDirectories(Path.of("target/test-images"));
        Files.write(folder.resolve("a.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.writeString(folder.resolve("b.txt"), "b");
        HttpHeaders headers = new HttpHeaders();
        // /images is not in ALLOWPATH, so each request needs a token the IoT security server
        // accepts.
        headers.set("accessToken", "admin-token");

        ResponseEntity<byte[]> png = rest.exchange("/images/a.png", HttpMethod.GET, new HttpEntity<>(headers), byte[].class);
        ResponseEntity<String> text = rest.exchange("/images/b.txt", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        ResponseEntity<String> none = rest.exchange("/images/none.png", HttpMethod.GET, new HttpEntity<>(headers), String.class);

        assertThat(png.getBody()).isEqualTo(Files.readAllBytes(folder.resolve("a.png")));
        // The PNG content type is expected from the .png file name.
        assertThat(png.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_PNG);
        assertThat(text.getBody()).isEqualTo("b");
        // A file missing from the folder must give 404 rather than an error page with status 200.
        assertThat(none.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void pushesTheVideoUrlWhenTheTagChangesFromANonZeroOne() throws Exception {
        // The map is static and lives for the whole JVM, so earlier values must not count as a tag
        // change.
        TerminalEventConsts.videoUrlMap.clear();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Incoming text messages go into a queue, so the test thread can wait for them with a
        // timeout.
        Session client = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(String.class, message -> received.add(message));
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/linkageWS"));

        // The url is put before the tag so that the new url is already in the map when the tag
        // changes.
        TerminalEventConsts.videoUrlMap.put("url", "rtsp://camera/1");
        TerminalEventConsts.videoUrlMap.put("tag", "5");
        // Going from no tag to "5" must push nothing, while the online count of 1 shows the
        // connection itself was registered.
        assertThat(received.poll(7, TimeUnit.SECONDS)).isNull();
        assertThat(LinkageWebsocket.getOnlineCount()).isEqualTo(1);

        TerminalEventConsts.videoUrlMap.put("url", "rtsp://camera/2");
        TerminalEventConsts.videoUrlMap.put("tag", "7");
        assertThat(received.poll(7, TimeUnit.SECONDS)).isEqualTo("rtsp://camera/2");

        client.close();
        // The close reaches the server side asynchronously, so the test waits before checking that
        // the count fell back to 0.
        Thread.sleep(1000);
        assertThat(LinkageWebsocket.getOnlineCount()).isZero();
    }

    @Nested
    class Authentication {

        /**
         * Returns the request the filter handed on to the chain, which is null if the filter
         * stopped it, so the assertions see any headers the filter added.
         */
        private HttpServletRequest passedOn(Filter filter, String uri, String accessToken) throws Exception {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
            if (accessToken != null) {
                request.addHeader("accessToken", accessToken);
            }
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(request, new MockHttpServletResponse(), chain);
            return (HttpServletRequest) chain.getRequest();
        }

        /**
         * Copies the registered init parameters and then overrides one, because MockFilterConfig
         * keeps them in a map where a later value replaces an earlier one; a new instance leaves
         * the application's filter bean untouched.
         */
        private Filter filterWith(String name, String value) {
            MockFilterConfig config = new MockFilterConfig();
            myFilter.getInitParameters().forEach(config::addInitParameter);
            config.addInitParameter(name, value);
            IotSecFilter filter = new IotSecFilter();
            filter.init(config);
            return filter;
        }

        @Test
        void aValidTokenGoesOnAndKeepsTheUserWithItsPrivileges() throws Exception {
            // Goes through the filter the application registered, which asks the live server for
            // the user and its privileges.
            HttpServletRequest admin = passedOn(myFilter.getFilter(), "/images/a.png", "admin-token");
            HttpServletRequest plain = passedOn(myFilter.getFilter(), "/images/a.png", "user-token");

            // The filter is expected to pass the accessToken on as a "token" header.
            assertThat(admin.getHeader("token")).isEqualTo("admin-token");
            assertThat(plain.getHeader("token")).isEqualTo("user-token");
            // The filter stores the session in the singleton manager under the access token, and
            // the expected values are those the server answers for admin-token.
            IotSecSessionUser user = IotSessionManager.getInstance().getSession("admin-token");
            assertThat(user.getIsAdmin()).isTrue();
            assertThat(user.getUserId()).isEqualTo("u1");
            assertThat(user.getUserName()).isEqualTo("alice");
            assertThat(user.getOrgId()).isEqualTo("o1");
            assertThat(user.getOrgName()).isEqualTo("Head office");
            assertThat(user.getAccessToken()).isEqualTo("admin-token");
            // containsExactly also fixes the order of the privilege ids.
            assertThat(user.getPrivObject()).containsExactly("d1", "d2");
            assertThat(user.getPrivOrg()).containsExactly("o1", "o2");
            assertThat(IotSessionManager.getInstance().getSession("user-token").getIsAdmin()).isFalse();
        }

        @Test
        void anUnknownTokenOrAnEmptyAnswerIsRefused() throws IOException {
            // For an unknown token the server answers code 401, and its message is expected as the
            // exception message.
            assertThatThrownBy(() -> passedOn(myFilter.getFilter(), "/images/a.png", "nobody"))
                    .isInstanceOf(InvalidSessionIdException.class)
                    .hasMessage("invalid accessToken: nobody");

            // Port 0 takes a free port, and a length of -1 sends status 200 with no body, so the
            // filter gets a successful answer with nothing in it.
            HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            empty.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            empty.start();
            try {
                Filter filter = filterWith("userInfoUrl", "http://localhost:" + empty.getAddress().getPort() + "/");
                assertThatThrownBy(() -> passedOn(filter, "/images/a.png", "admin-token"))
                        .isInstanceOf(InvalidSessionIdException.class);
            } finally {
                // Stopping in finally frees the port even when the assertion fails.
                empty.stop(0);
            }
        }

        @Test
        void aNoAuthPathEqualOrAntMatchedGoesOnWithoutAsking() throws Exception {
            // ALLOWPATH holds paths separated by semicolons, each matched exactly or as an Ant
            // pattern.
            Filter filter = filterWith("ALLOWPATH", "/linkageWS;/public/**");

            // An allowed path is not checked with the server, so the unknown token "nobody" still
            // goes on and is copied into the header.
            assertThat(passedOn(filter, "/linkageWS", "nobody").getHeader("token")).isEqualTo("nobody");
            assertThat(passedOn(filter, "/public/a/b.png", null)).isNotNull();
            // A path that only contains linkageWS neither equals nor matches an allowed entry, so
            // it is refused.
            assertThatThrownBy(() -> passedOn(filter, "/images/linkageWS.png", null))
                    .isInstanceOf(InvalidSessionIdException.class);
        }

        @Test
        void withAuthenticatingDisabledEveryRequestGoesOnUntouched() throws Exception {
            HttpServletRequest request = passedOn(filterWith("authenticatingEnable", "false"), "/images/a.png", null);

            // With authentication off, no token header is added to the request.
            assertThat(request.getHeader("token")).isNull();
        }
    }
}
