// Shows RestClient at work against the stand-in server stubs/EchoServer.java. After the README's
// build step:
//   java -cp "target/classes:target/dependency/*" example/Example.java http://127.0.0.1:PORT/
import java.time.LocalDate;
import java.util.Arrays;

import net.galnelia.util.rest.client.HttpException;
import net.galnelia.util.rest.client.JsonObjectIterable;
import net.galnelia.util.rest.client.RestClient;

public class Example {

    /**
     * A small class with a LocalDate field, posted as JSON and read back.
     */
    public static class Task {
        public String title;
        public LocalDate due;

        /**
         * Jackson needs this no-argument constructor to create each echoed array element before it
         * sets title and due.
         */
        public Task() {
        }

        public Task(String title, LocalDate due) {
            this.title = title;
            this.due = due;
        }

        @Override
        public String toString() {
            return title + " due " + due;
        }
    }

    public static void main(String[] args) throws Exception {
        // args[0] must be the base URL; run without an argument, this line throws
        // ArrayIndexOutOfBoundsException.
        RestClient.setUrl(args[0], "ann", "secret");

        // No JSON body is sent, so EchoServer answers with one object describing the request, read
        // here as a Map of strings. The tag value goes out as quoted JSON text.
        System.out.println("GET:    " + RestClient.path("notes/7").param("tag", "work").getMap());

        // The list goes out as a JSON array, which EchoServer sends back with X-RowCount 2. The
        // next line therefore prints 2, and the loop prints both tasks.
        JsonObjectIterable<Task> tasks = RestClient.path("tasks")
                .body(Arrays.asList(new Task("Write", LocalDate.of(2026, 12, 17)), new Task("Ship", LocalDate.of(2026, 12, 24))))
                .getIterable(Task.class);
        System.out.println("Rows:   " + tasks.iterator().getRowCount());
        for (Task task: tasks) {
            System.out.println("Task:   " + task);
        }

        // Form values are JSON text, so the echoed body reads name=%22Ann%22&age=42.
        System.out.println("Form:   " + RestClient.path("forms").form("name", "Ann").form("age", 42).getMap().get("body"));

        System.out.println("Number: " + RestClient.body(42).getInt());

        try {
            // EchoServer answers this path with status 404 and body "status 404", so the catch
            // prints "Error:  404 status 404".
            RestClient.path("status/404").get();
        } catch (HttpException e) {
            System.out.println("Error:  " + e.getCode() + " " + e.getBody());
        }
    }
}
