/*
 * Runs LocalPostMain.run in-process, with System.out and System.err swapped for buffers. It checks
 * a successful post, the help printed for a bad flag, and that a bad config value escapes as an
 * exception.
 */
package com.selnolia.msgService.localpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.stubs.MessageConsumerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocalPostMainTest {

    /**
     * The real streams are saved when the test instance is created, so restore can put them back
     * after every test.
     */
    private PrintStream stdout = System.out;
    private PrintStream stderr = System.err;
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    public void postsTheFileAndPrintsTheReply() throws Exception {
        HttpServer consumer = MessageConsumerStub.start(0);
        try {
            // Port 0 gives a free port for the server, and the request file comes from the test
            // resources.
            int code = LocalPostMain.run(new String[] {"-u", "http://127.0.0.1:" + consumer.getAddress().getPort() + "/",
                    "-t", "5000", "-f", "src/test/resources/quoteRequest.xml"});
            // Passing err as the message shows what the tool printed when the code is not 0.
            assertEquals(err.toString(), 0, code);
        }
        finally {
            // finally stops the server even when run throws, before the output is checked.
            consumer.stop(0);
        }
        String reply = out.toString();
        // The server rewrote the type to QuoteReply and copied the ID 8731 from the request file.
        assertTrue(reply, reply.contains("<MessageType>QuoteReply</MessageType><MessageID>8731</MessageID>"));
        assertTrue(reply, reply.contains("<Symbol>ABC</Symbol><Quantity>10</Quantity>"));
    }

    @Test
    public void unknownFlagPrintsTheHelp() throws Exception {
        // Exit code 1, with the help on stderr; the help line is matched together with its
        // four-space indent.
        assertEquals(1, LocalPostMain.run(new String[] {"-x"}));
        assertTrue(err.toString(), err.toString().contains("Unknown command line argument: x"));
        assertTrue(err.toString(), err.toString().contains("    -f: request message file to post"));
    }

    @Test
    public void badSettingStopsTheTool() throws Exception {
        File config = File.createTempFile("localpost", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            // A timeout value that cannot be used, so configuration throws before anything is
            // sent.
            w.write("context.timeout=soon\n");
        }
        try {
            LocalPostMain.run(new String[] {"-c", config.getPath(), "-u", "http://127.0.0.1:1/",
                    "-f", "src/test/resources/quoteRequest.xml"});
            fail("the tool ran with a setting left out");
        }
        catch (IllegalArgumentException e) {
            // run does not catch this, so it leaves as an exception instead of an exit code.
            assertEquals("Error configuring from the properties", e.getMessage());
        }
    }
}
