/*
 * Command-line driver. It parses flags with CommandLineHandler and layers properties: built-in
 * defaults, then an optional -c file, then the flags. It builds a MsgContext with Configurer,
 * loads the service map, and picks the service for the context's category. It then posts the
 * parsed request file and prints any reply to stdout. run returns the exit code instead of
 * exiting, which lets callers such as LocalPostMainTest check it.
 */
package com.selnolia.msgService.localpost;

import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.JMSMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.msgService.MsgServiceInitHelper;
import com.selnolia.msgService.MsgServiceMap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * The localpost tool: posts a request message file to a message consumer and prints the reply.
 * Settings come from the properties file given with -c, then from the other flags.
 */
public class LocalPostMain {

    public static void main(String[] args) throws Exception {
        System.exit(run(args));
    }

    /**
     * Returns the exit code: 0 done, 1 bad arguments, 2 the message service failed.
     */
    public static int run(String[] args) throws Exception {
        CommandLineHandler handler = CommandLineHandler.getInstance();
        Map<String, String> flags;
        try {
            flags = handler.parseCommandLineArgs(args);
        }
        catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.print(handler.getCommandLineHelp());
            return 1;
        }
        // help beats every other flag: nothing is configured or sent.
        if (flags.containsKey("help")) {
            System.out.print(handler.getCommandLineHelp());
            return 0;
        }

        Properties props = new Properties();
        // Defaults go in first, so a config file or a flag with the same key replaces them.
        props.setProperty("context.class", MsgContext.class.getName());
        props.setProperty(MsgServiceInitHelper.MSG_SERVICE_MAP, "msgServiceMap.xml");
        if (flags.get("config") != null) {
            try (InputStream in = new FileInputStream(flags.get("config"))) {
                props.load(in);
            }
        }
        // putAll runs after load, so a flag beats the same key in the config file.
        props.putAll(flags);

        // Configurer takes the whole merged property set. LocalPostMainTest shows that a bad value
        // such as context.timeout=soon escapes as IllegalArgumentException, not as an exit code.
        MsgContext context = (MsgContext)new Configurer().configure(props).get("context");
        // The map file is taken from the merged properties, so a config file or flag can point at
        // a different map than msgServiceMap.xml.
        new MsgServiceInitHelper().init(Collections.singletonList(new KeyValuePair(MsgServiceInitHelper.MSG_SERVICE_MAP,
                props.getProperty(MsgServiceInitHelper.MSG_SERVICE_MAP))), Collections.emptyList(), new ResourceLocator());
        // A context with no category falls back to Native.
        String category = context.getMessageCategory() == null ? "Native" : context.getMessageCategory();
        try {
            MsgService service = MsgServiceMap.getMsgServiceMap().getMsgService(category);
            // Service-specific settings are read from the properties; a key that is absent reaches
            // configureJMS or setParamNameForData as null.
            if (service instanceof JMSMsgService)
                ((JMSMsgService)service).configureJMS(props.getProperty("jms.initialContextFactory"),
                        props.getProperty("jms.connectionFactory"), props.getProperty("jms.providerURL"));
            if (service instanceof FormPostMsgService)
                ((FormPostMsgService)service).setParamNameForData(props.getProperty("dataParam"));

            Document request;
            try (InputStream in = new FileInputStream(flags.get("file"))) {
                // A malformed file fails with SelnoliaParserException, which is not caught here
                // and leaves run as an exception.
                request = new XMLParser().parse(in);
            }
            Document reply = service.service(request, context);
            // A null reply prints nothing and still exits with 0.
            if (reply != null) {
                DOMSerializer.serialize(reply, System.out);
                System.out.println();
            }
            return 0;
        }
        catch (MsgServiceException e) {
            System.err.println(e.getMessage());
            return 2;
        }
    }
}
