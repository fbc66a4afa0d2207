// Stand-in for Navajo's BaseTrigger: a trigger of a tenant that runs its task when it fires.
// The host's task runs a script; this one logs what it was given, unless a caller sets its own.
package com.dexels.navajo.scheduler.triggers;

import com.dexels.navajo.document.json.JSONTMLFactory;
import com.dexels.navajo.script.api.Access;

import java.io.Serializable;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTrigger implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(BaseTrigger.class);

	private final String tenant;
	private transient Consumer<Access> task = this::logTask;

	public BaseTrigger(String tenant) {
		this.tenant = tenant;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTask(Consumer<Access> task) {
		this.task = task;
	}

	/** Runs the trigger's task with the given access. */
	public void perform(Access access) {
		task.accept(access);
	}

	private void logTask(Access access) {
		logger.info("Trigger {} fired for tenant {}: {}", getDescription(), access.getTenant(),
				JSONTMLFactory.getInstance().format(access.getInDoc()));
	}

	public abstract String getDescription();

	public abstract void activateTrigger();

	public abstract boolean isSingleEvent();

	public abstract void setSingleEvent(boolean singleEvent);

	public abstract void removeTrigger();
}
