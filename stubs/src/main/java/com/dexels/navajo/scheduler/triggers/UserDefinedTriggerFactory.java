// Stand-in for Navajo's UserDefinedTriggerFactory: makes the triggers of one definition prefix.
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.server.enterprise.scheduler.TriggerException;

public interface UserDefinedTriggerFactory {

	BaseTrigger createTrigger(String definition, String tenant, String triggerId) throws TriggerException;

	String getPrefix();
}
