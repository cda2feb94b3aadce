/*
 * Each test queues canned answers on the shared MockWebServer and makes calls through the static
 * RestClient methods or a fresh Instance. It then takes the recorded requests in arrival order to
 * check method, path, headers and body, or checks the values and exceptions the calls return.
 * forgetEarlierRequests drains requests an earlier test left unread, so each test sees only its
 * own. Tests that need settings unlike the static ones build an Instance with newInstance and give
 * it the URL themselves.
 */
package net.galnelia.util.rest.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.galnelia.util.rest.client.RestClient.Instance;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each test drives RestClient as a caller does, against one MockWebServer. The static settings
 * reach this thread's Instance once, at its first call, so the server and credentials are set
 * once for the class.
 */
class RestClientTest {
    /**
     * One server serves every test, so anything a test leaves queued or unread reaches the next
     * one. start and stop manage its life.
     */
    private static MockWebServer server = new MockWebServer();
    /**
     * The base URL ends in a slash. It is kept so that an Instance from newInstance, which needs
     * its own setUrl and gets no static credentials, can be pointed at the same server.
     */
    private static String url;

    public static class Note {
        public String text;
        public LocalDate day;
        public LocalDateTime at;
    }

    public static class Row {
        public int id;
    }

    @BeforeAll
    static void start() throws IOException {
        server.start();
        url = server.url("/").toString();
        RestClient.setUrl(url);
        RestClient.setUsername("ann");
        RestClient.setPassword("secret");
    }

    @AfterAll
    static void stop() throws IOException {
        server.shutdown();
    }

    @BeforeEach
    void forgetEarlierRequests() throws InterruptedException {
        // With a zero timeout, takeRequest returns null once nothing is recorded, so this drains
        // without blocking. Otherwise, a test that failed before its own takeRequest would shift
        // every later assertion by one request.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
    }

    /**
     * Queues the body as the next answer and starts a request on this thread's Instance.
     */
    private static Instance answering(String body) {
        server.enqueue(new MockResponse().setBody(body));
        // Every call made through this helper starts at path v, which
        // pathSplitsOnSlashesUnlessGivenAsSegments relies on.
        return RestClient.path("v");
    }

    private static void assertSent(String method, String contentType, byte[] body) throws InterruptedException {
        // This blocks until the next recorded request arrives. Requests come out in arrival order,
        // so calls must be checked in the order they were made.
        RecordedRequest request = server.takeRequest();
        assertEquals(method, request.getMethod());
        assertEquals(contentType, request.getHeader("Content-Type"));
        // Raw bytes are compared, so a body sent in another encoding than the expected bytes fails
        // here.
        assertArrayEquals(body, request.getBody().readByteArray());
    }

    @Test
    void getReturnsTheBodyOfPathAndParams() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        // A number param is its JSON text, 5, so the query is q=5. Under the root URL, path("a/b")
        // gives /a/b.
        assertEquals("hello", RestClient.path("a/b").param("q", 5).get());
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/a/b?q=5", request.getPath());
    }

    @Test
    void pathSplitsOnSlashesUnlessGivenAsSegments() throws Exception {
        // Later path calls append to "v". Empty segments from leading, doubled and trailing
        // slashes are dropped, which gives /v/a/b.
        answering("").path("/a//b/").get();
        assertEquals("/v/a/b", server.takeRequest().getPath());
        answering("");
        // With two arguments, each argument is one segment, so the slash in "a/b" is sent encoded
        // as %2F.
        RestClient.path("a/b", "c").get();
        assertEquals("/a%2Fb/c", server.takeRequest().getPath());
    }

    @Test
    void paramsAreJsonTextAndRawParamsAsGiven() throws Exception {
        // rawParam sends text as given and null as an empty value. param sends JSON text: 5 stays
        // 5, "abc" gains quotes, null becomes the word null, and a LocalDate becomes its quoted
        // ISO date.
        answering("").rawParam("r", "a b").rawParam("e", null).param("n", 5).param("s", "abc").param("z", null)
                .param("d", LocalDate.of(2026, 12, 17)).get();
        // queryParameter decodes the percent-encoding, so the checks compare the text as it was
        // before encoding.
        HttpUrl sent = server.takeRequest().getRequestUrl();
        assertEquals("a b", sent.queryParameter("r"));
        assertEquals("", sent.queryParameter("e"));
        assertEquals("5", sent.queryParameter("n"));
        assertEquals("\"abc\"", sent.queryParameter("s"));
        assertEquals("null", sent.queryParameter("z"));
        assertEquals("\"2026-12-17\"", sent.queryParameter("d"));
    }

    @Test
    void bodyPostsTheObjectAsUtf8Json() throws Exception {
        Note note = new Note();
        // Non-ASCII letters check that the body is encoded as UTF-8.
        note.text = "Gr\u00fc\u00dfe";
        note.at = LocalDateTime.of(2026, 12, 17, 10, 15, 30);
        server.enqueue(new MockResponse());
        // body alone makes the call a POST; get here only reads the answer.
        RestClient.body(note).get();
        // day is left unset and is written as null rather than left out. The fields appear in
        // declaration order.
        String json = "{\"text\":\"Gr\u00fc\u00dfe\",\"day\":null,\"at\":\"2026-12-17T10:15:30\"}";
        assertSent("POST", "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    @Test
    void rawBodiesGoOutWithTheirMethodAndContentType() throws Exception {
        byte[] bytes = {1, 2, 3};
        answering("").post(bytes).get();
        assertSent("POST", "application/octet-stream", bytes);
        answering("").post("text/plain", bytes).get();
        assertSent("POST", "text/plain", bytes);
        answering("").put(bytes).get();
        assertSent("PUT", "application/octet-stream", bytes);
        answering("").put("text/plain", bytes).get();
        assertSent("PUT", "text/plain", bytes);
        answering("").delete(bytes).get();
        assertSent("DELETE", "application/octet-stream", bytes);
        answering("").delete("text/plain", bytes).get();
        assertSent("DELETE", "text/plain", bytes);
        answering("").delete().get();
        // A DELETE without bytes carries no Content-Type and an empty body.
        assertSent("DELETE", null, new byte[0]);
    }

    @Test
    void formFieldsAreUrlEncodedJsonText() throws Exception {
        server.enqueue(new MockResponse());
        // form alone makes a url-encoded POST. Values are JSON text, so the string Ann goes out as
        // %22Ann%22 while numbers stay bare.
        RestClient.form("a", 1).form("b", 2).form("name", "Ann").get();
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // startsWith allows a charset parameter after the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("a=1&b=2&name=%22Ann%22", request.getBody().readUtf8());
    }

    @Test
    void multipartFormFieldsAreJsonText() throws Exception {
        server.enqueue(new MockResponse());
        RestClient.multipart().form("a", 1).get();
        RecordedRequest request = server.takeRequest();
        // The multipart boundary is generated, so only the start of the header and a fragment of
        // the body are checked.
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        // The value 1 is one byte long, hence Content-Length: 1. body is passed as the failure
        // message to show what was sent.
        assertTrue(body.contains("name=\"a\"\r\nContent-Length: 1\r\n\r\n1\r\n"), body);
    }

    @Test
    void authorizationIsBasicUnlessSetExplicitly() throws Exception {
        // The thread's Instance sends Basic credentials on its first request, without waiting for
        // a 401 challenge.
        answering("").get();
        assertEquals(Credentials.basic("ann", "secret"), server.takeRequest().getHeader("Authorization"));
        // A fresh Instance does not pick up the static username and password, so its request has
        // no Authorization header.
        Instance instance = RestClient.newInstance();
        instance.setUrl(url);
        server.enqueue(new MockResponse());
        instance.get();
        assertNull(server.takeRequest().getHeader("Authorization"));
        instance.setUsername("bob");
        instance.setPassword("pw");
        // An explicit Authorization value wins over the username and password set just before it.
        instance.setAuthorization("Bearer t");
        server.enqueue(new MockResponse());
        instance.get();
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void basicAuthenticatorAnswersA401Challenge() throws Exception {
        // The 401 comes first. The 200 that follows is what OkHttp's retry receives after the
        // authenticator adds credentials.
        server.enqueue(new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"r\""));
        server.enqueue(new MockResponse().setBody("in"));
        OkHttpClient client = new OkHttpClient.Builder().authenticator(new RestClient.BasicAuthenticator("ann", "secret")).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals("in", response.body().string());
        }
        // The first attempt went out without credentials; only the retry carried them.
        assertNull(server.takeRequest().getHeader("Authorization"));
        assertEquals(Credentials.basic("ann", "secret"), server.takeRequest().getHeader("Authorization"));
    }

    @Test
    void scalarReadsFollowTheirParsersRules() throws Exception {
        // For an array, the first element is read, and a quoted string comes back without its
        // quotes.
        assertEquals("abc", answering("[\"abc\"]").getString());
        // "TRUE " counts as true despite its case and trailing blank, while "yes" gives null
        // rather than false.
        assertTrue(answering("\"TRUE \"").getBoolean());
        assertNull(answering("\"yes\"").getBoolean());
        // true reads as the int 1.
        assertEquals(1, answering("true").getInt());
        // 12345678901 is beyond int range, hence getLong.
        assertEquals(12345678901L, answering("12345678901").getLong());
        assertEquals(2.5f, answering("2.5").getFloat());
        assertEquals(2.5d, answering("\"2.5\"").getDouble());
        // 3000000000 is beyond int range, yet it reads as the double 3.0E9 and, being nonzero, as
        // true.
        assertEquals(3.0E9d, answering("3000000000").getDouble());
        assertTrue(answering("3000000000").getBoolean());
        // For each scalar type, an empty body or a JSON null falls back to the given default.
        assertEquals("d", answering("").getString("d"));
        assertTrue(answering("null").getBoolean(true));
        assertEquals(7, answering("").getInt(7));
        assertEquals(7L, answering("null").getLong(7L));
        assertEquals(1.5f, answering("").getFloat(1.5f));
        assertEquals(1.5d, answering("null").getDouble(1.5d));
    }

    @Test
    void objectReadsBindTheFirstOrEveryObject() throws Exception {
        // Only the first object of the array is bound, and the unknown field extra is ignored
        // instead of failing.
        Note note = answering("[{\"text\":\"a\",\"day\":\"2026-12-17\",\"extra\":1},{\"text\":\"b\"}]").get(Note.class);
        assertEquals("a", note.text);
        assertEquals(LocalDate.of(2026, 12, 17), note.day);
        // Two top-level objects in a row become two list elements; an empty array gives an empty
        // list.
        List<Note> notes = answering("{\"text\":\"a\"} {\"text\":\"b\"}").getList(Note.class);
        assertEquals(2, notes.size());
        assertEquals("b", notes.get(1).text);
        assertTrue(answering("[]").getList(Note.class).isEmpty());
        Map<String, String> map = answering("{\"id\":7,\"ok\":true,\"n\":null,\"tags\":[\"x\"],\"name\":\"Ann\"}").getMap();
        // Keys keep body order. Scalars lose their quotes, null stays null, and the nested array
        // stays the JSON text ["x"].
        assertEquals("{id=7, ok=true, n=null, tags=[\"x\"], name=Ann}", map.toString());
        assertEquals("7", map.get("id"));
        assertEquals("true", map.get("ok"));
        List<Map<String, String>> maps = answering("[{\"id\":1},{\"id\":2}]").getMapList();
        assertEquals("2", maps.get(1).get("id"));
    }

    @Test
    void iterablesStreamEveryObjectWithTheRowCount() throws Exception {
        // This builds [{"id":0},...,{"id":4999}], so each row's id equals its position.
        StringBuilder rows = new StringBuilder("[{\"id\":0}");
        for (int i = 1; i < 5000; i++) {
            rows.append(",{\"id\":").append(i).append('}');
        }
        String body = rows.append(']').toString();
        // X-RowCount given as the int 5000 becomes the iterator's row count, which is known before
        // any row is read.
        server.enqueue(new MockResponse().setBody(body).addHeader("X-RowCount", 5000));
        JsonObjectIterable<Row> iterable = RestClient.path("rows").getIterable(Row.class);
        assertEquals(5000, iterable.iterator().getRowCount());
        int n = 0;
        for (Row row: iterable) {
            assertEquals(n++, row.id);
        }
        assertEquals(5000, n);
        server.enqueue(new MockResponse().setBody(body).addHeader("X-RowCount", 5000));
        JsonObjectIterator<Map<String, String>> maps = RestClient.path("rows").getMapIterator();
        // The same body goes through the Map form, where each id arrives as a string: "0", "1" and
        // so on.
        for (n = 0; maps.hasNext(); n++) {
            assertEquals(String.valueOf(n), maps.next().get("id"));
        }
        assertEquals(5000, n);
        // Without X-RowCount the count is -1, and an empty array yields no rows.
        JsonObjectIterator<Row> none = answering("[]").getIterator(Row.class);
        assertFalse(none.hasNext());
        assertEquals(-1, none.getRowCount());
        // A header that is not a number, here "many", also gives -1 rather than an error.
        server.enqueue(new MockResponse().setBody("[]").addHeader("X-RowCount", "many"));
        JsonObjectIterator<Map<String, String>> malformed = RestClient.path("rows").getMapIterable().iterator();
        assertFalse(malformed.hasNext());
        assertEquals(-1, malformed.getRowCount());
    }

    @Test
    void errorStatusThrowsAndTheNextCallStartsClean() throws Exception {
        // There are two answers: the 404 for the failing call and an empty 200 for the call after
        // it.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such note"));
        server.enqueue(new MockResponse());
        Instance instance = RestClient.newInstance();
        instance.setUrl(url);
        // The status is checked when getIterable makes the call, before any row is read.
        HttpException e = assertThrows(HttpException.class, () -> instance.path("notes").param("id", 7).getIterable(Note.class));
        assertEquals(404, e.getCode());
        // MockWebServer puts the reason phrase Client Error on a 4xx status, and it becomes the
        // exception message.
        assertEquals("Client Error", e.getMessage());
        assertEquals("no such note", e.getBody());
        // The next call on the same Instance goes to the bare URL, so the path notes and param id
        // from the failed call are not carried over.
        instance.get();
        assertEquals("/notes?id=7", server.takeRequest().getPath());
        assertEquals("/", server.takeRequest().getPath());
    }

    @Test
    void ownInstanceTimesOutWhileStaticSettingsStay() throws Exception {
        // The body arrives only after one second.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(1, TimeUnit.SECONDS));
        Instance instance = RestClient.newInstance();
        instance.setUrl(server.url("/own/").toString());
        // 100 ms is well below the one-second delay, so the read fails with
        // SocketTimeoutException, not HttpException.
        instance.setReadTimeout(100, TimeUnit.MILLISECONDS);
        instance.setConnectionPool(1, 1, TimeUnit.SECONDS);
        assertThrows(SocketTimeoutException.class, () -> instance.path("slow").get());
        // The own URL's /own/ prefix comes before the segment slow.
        assertEquals("/own/slow", server.takeRequest().getPath());
        // With a 300 ms delay, the static Instance still answers, so the short timeout set on the
        // own Instance did not reach it.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(300, TimeUnit.MILLISECONDS));
        assertEquals("late", RestClient.path("slow").get());
    }
}
