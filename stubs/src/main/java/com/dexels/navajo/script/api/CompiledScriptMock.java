// Stand-in for Navajo's CompiledScriptMock: the script of an Access that runs no compiled script.
package com.dexels.navajo.script.api;

public class CompiledScriptMock {
}
