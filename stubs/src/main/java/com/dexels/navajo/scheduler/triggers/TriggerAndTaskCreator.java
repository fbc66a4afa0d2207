// Stand-in for Navajo's TriggerAndTaskCreator: keeps the trigger factories by prefix and,
// as the host does, turns a definition "prefix:rest" of a tenant into an active trigger.
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TriggerAndTaskCreator {

	private final Map<String, UserDefinedTriggerFactory> factories = new ConcurrentHashMap<>();

	public void registerTrigger(String prefix, UserDefinedTriggerFactory factory) {
		factories.put(prefix, factory);
	}

	public void deregisterTrigger(String prefix) {
		factories.remove(prefix);
	}

	public BaseTrigger createTrigger(String definition, String tenant) throws TriggerException {
		int colon = definition.indexOf(':');
		UserDefinedTriggerFactory factory = colon < 0 ? null : factories.get(definition.substring(0, colon));
		if (factory == null) {
			throw new TriggerException("No trigger factory for definition: " + definition);
		}
		BaseTrigger trigger = factory.createTrigger(definition.substring(colon + 1), tenant,
				UUID.randomUUID().toString());
		trigger.activateTrigger();
		return trigger;
	}
}
