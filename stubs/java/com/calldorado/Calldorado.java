// Stand-in for the caller-ID ad SDK's entry class, which can't be had here: only the enum that
// app.permission uses.
package com.calldorado;

public class Calldorado {

	public enum OptInPresentationType {
		Dialog, FullScreen, ServerControlled
	}
}
