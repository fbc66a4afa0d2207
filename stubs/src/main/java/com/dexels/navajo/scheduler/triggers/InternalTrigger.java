// Stand-in for Navajo's InternalTrigger: marks a trigger fired from inside the server.
package com.dexels.navajo.scheduler.triggers;

public interface InternalTrigger {
}
