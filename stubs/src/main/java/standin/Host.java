// Stand-in for the Navajo server's part in running this plug-in (the server itself is not rebuilt):
// from one settings file it starts the Mongo and Adyen stand-ins on loopback, activates and wires
// the plug-in's components as the host does, and serves the webhook servlets on Jetty.
package standin;

import com.dexels.navajo.scheduler.triggers.BaseTrigger;
import com.dexels.navajo.scheduler.triggers.TriggerAndTaskCreator;
import com.dorritro.cashless.tinyledger.TinyLedgerImplementation;
import com.dorritro.payments.adyen.payin.AdyenPayinListener;
import com.dorritro.payments.adyen.resource.AdyenResource;
import com.dorritro.payments.adyen.resource.AdyenResourceRegistry;
import com.dorritro.payments.adyen.terminalevents.AdyenTerminalEventServlet;
import com.dorritro.payments.adyen.trigger.AdyenConfigurationTriggerFactory;
import com.dorritro.payments.adyen.trigger.AdyenTerminalTriggerFactory;
import com.dorritro.payments.adyen.trigger.AdyenTriggerFactory;
import com.dorritro.payments.adyen.webhook.AdyenCallBackServlet;
import com.dorritro.payments.adyen.webhook.AdyenConfigurationChangeServlet;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import jakarta.servlet.http.HttpServlet;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host {

	public static final String CALLBACK_PATH = "/adyen/callback";
	public static final String CONFIGURATION_PATH = "/adyen/configuration";
	public static final String TERMINAL_PATH = "/adyen/terminal";
	private static final Logger logger = LoggerFactory.getLogger(Host.class);

	public MongoServer mongo;
	public AdyenCheckoutServer adyen;
	public final AdyenResourceRegistry registry = new AdyenResourceRegistry();
	public final AdyenResource resource = new AdyenResource();
	public final AdyenCallBackServlet callBackServlet = new AdyenCallBackServlet();
	public final AdyenConfigurationChangeServlet configurationServlet = new AdyenConfigurationChangeServlet();
	public final AdyenTerminalEventServlet terminalServlet = new AdyenTerminalEventServlet();
	public final TinyLedgerImplementation ledger = new TinyLedgerImplementation();
	public final AdyenPayinListener payinListener = new AdyenPayinListener();
	public final TriggerAndTaskCreator triggerCreator = new TriggerAndTaskCreator();
	public final AdyenTriggerFactory triggerFactory = new AdyenTriggerFactory();
	public final AdyenConfigurationTriggerFactory configurationTriggerFactory = new AdyenConfigurationTriggerFactory();
	public final AdyenTerminalTriggerFactory terminalTriggerFactory = new AdyenTerminalTriggerFactory();
	/** The triggers made from the settings, by definition. */
	public final Map<String, BaseTrigger> triggers = new LinkedHashMap<>();
	private Server jetty;

	/** Starts everything the settings describe; main and the tests both start the plug-in this way. */
	public static Host start(Properties settings) throws Exception {
		Host host = new Host();
		host.mongo = new MongoServer(new MemoryBackend());
		// Port 0, the default, lets the OS pick a free port. The port actually chosen is read back
		// and published through navajo.mongo.url, which MongoConnection reads on every call, so
		// this has to happen before anything reaches a Mongo adapter.
		host.mongo.bind("127.0.0.1", Integer.parseInt(settings.getProperty("mongo.port", "0")));
		InetSocketAddress mongoAddress = host.mongo.getLocalAddress();
		System.setProperty("navajo.mongo.url", "mongodb://127.0.0.1:" + mongoAddress.getPort());
		host.adyen = new AdyenCheckoutServer(Integer.parseInt(settings.getProperty("adyen.port", "0")));

		host.registry.activate();
		Map<String, Object> resourceSettings = new HashMap<>(section(settings, "resource."));
		resourceSettings.putIfAbsent("checkout_url", host.adyen.getUrl());
		host.resource.activate(resourceSettings);
		host.registry.addAdyenResource(host.resource, resourceSettings);

		host.callBackServlet.activate(section(settings, "callback."));
		host.configurationServlet.activate(section(settings, "configuration."));
		host.terminalServlet.activate(section(settings, "terminal."));
		host.jetty = new Server();
		ServerConnector connector = new ServerConnector(host.jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(settings.getProperty("http.port", "0")));
		host.jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		serve(context, host.callBackServlet, CALLBACK_PATH);
		serve(context, host.configurationServlet, CONFIGURATION_PATH);
		serve(context, host.terminalServlet, TERMINAL_PATH);
		host.jetty.setHandler(context);
		host.jetty.start();

		host.payinListener.setTinyLedgerImplementation(host.ledger);
		host.payinListener.setAdyenCallBackServlet(host.callBackServlet);
		host.payinListener.activate();

		host.triggerFactory.setTriggerAndTaskCreator(host.triggerCreator);
		host.triggerFactory.setAdyenCallBackServlet(host.callBackServlet);
		host.triggerFactory.activate();
		host.configurationTriggerFactory.setTriggerAndTaskCreator(host.triggerCreator);
		host.configurationTriggerFactory.setAdyenConfigurationChangeServlet(host.configurationServlet);
		host.configurationTriggerFactory.activate();
		host.terminalTriggerFactory.setTriggerAndTaskCreator(host.triggerCreator);
		host.terminalTriggerFactory.setAdyenCallBackServlet(host.terminalServlet);
		host.terminalTriggerFactory.activate();
		// An unset triggers key gives a single empty definition, which the blank check skips. Each
		// remaining definition is trimmed, then created and activated by triggerCreator under the
		// one tenant from triggers.tenant.
		for (String definition : settings.getProperty("triggers", "").split(",")) {
			if (!definition.isBlank()) {
				host.triggers.put(definition.trim(),
						host.triggerCreator.createTrigger(definition.trim(), settings.getProperty("triggers.tenant")));
			}
		}
		return host;
	}

	private static Map<String, String> section(Properties settings, String prefix) {
		Map<String, String> section = new HashMap<>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				section.put(key.substring(prefix.length()), settings.getProperty(key).trim());
			}
		}
		return section;
	}

	private static void serve(ServletContextHandler context, HttpServlet servlet, String path) {
		ServletHolder holder = new ServletHolder(servlet);
		holder.setAsyncSupported(true);
		context.addServlet(holder, path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + path;
	}

	public void stop() throws Exception {
		// Shutdown roughly mirrors start in reverse: triggers, factories and the listener go
		// first, then Jetty stops taking requests before its servlets are deactivated, and Mongo
		// goes last.
		triggers.values().forEach(BaseTrigger::removeTrigger);
		terminalTriggerFactory.deactivate();
		configurationTriggerFactory.deactivate();
		triggerFactory.deactivate();
		payinListener.deactivate();
		jetty.stop();
		terminalServlet.deactivate();
		configurationServlet.deactivate();
		callBackServlet.deactivate();
		resource.deactivate();
		registry.deactivate();
		adyen.stop();
		mongo.shutdown();
	}

	public static Properties load(String file) throws Exception {
		Properties settings = new Properties();
		try (Reader reader = new FileReader(file)) {
			settings.load(reader);
		}
		return settings;
	}

	public static void main(String[] args) throws Exception {
		Host host = start(load(args.length > 0 ? args[0] : "host.properties"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				logger.error("Stopping: {}", e.getMessage(), e);
			}
		}));
		logger.info("Payment webhooks:       POST {}", host.url(CALLBACK_PATH));
		logger.info("Configuration webhooks: POST {}", host.url(CONFIGURATION_PATH));
		logger.info("Terminal events:        POST {}", host.url(TERMINAL_PATH));
		logger.info("Adyen checkout stand-in: {}", host.adyen.getUrl());
		host.jetty.join();
	}
}
