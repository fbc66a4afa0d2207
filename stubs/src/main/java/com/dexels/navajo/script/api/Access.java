// Stand-in for Navajo's Access: the context a script (or adapter) runs in.
package com.dexels.navajo.script.api;

import com.dexels.navajo.document.Navajo;

public class Access {

	private Navajo inDoc;
	private Navajo outDoc;
	private String tenant;
	private String username;
	private CompiledScriptMock compiledScript;

	public Navajo getInDoc() {
		return inDoc;
	}

	public void setInDoc(Navajo inDoc) {
		this.inDoc = inDoc;
	}

	public void setOutDoc(Navajo outDoc) {
		this.outDoc = outDoc;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setCompiledScript(CompiledScriptMock compiledScript) {
		this.compiledScript = compiledScript;
	}
}
