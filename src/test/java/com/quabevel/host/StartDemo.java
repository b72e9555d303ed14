package com.quabevel.host;

import org.junit.runner.RunWith;

/**
 * The start of the demo build: Start's run of the app with the application id
 * com.quabevel.safedispatch.demo, in demo mode on its built-in data with no server.
 * Not a test: run it with mvn test -Dtest=StartDemo (see README).
 */
@RunWith(DemoRunner.class)
public class StartDemo extends Start {
}
