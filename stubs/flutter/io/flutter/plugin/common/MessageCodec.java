/* Stand-in for the Flutter engine's embedding API (no registry here serves it): only the members this app calls. */
package io.flutter.plugin.common;

/** Marks how creation params are encoded; the in-process host passes them as objects. */
public interface MessageCodec<T> {}
