/*
 * Tests of the property sources, each starting a full Spring Boot application with no web server
 * through run and closing it by try-with-resources. They check that a port placeholder resolves to
 * one stable value per name, that an ENC# value decrypts while a malformed one gives null, and
 * that a Merge# lookup lists each source's value once, highest precedence first.
 */
package com.melvavio.boot.configure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Each test starts a Spring Boot application, which takes the sources in through spring.factories.
 */
class PropertySourcesTest {

	private static ConfigurableApplicationContext run(Map<String, Object> defaults, String... args) {
		SpringApplication application = new SpringApplication(PropertySourcesTest.class);
		application.setWebApplicationType(WebApplicationType.NONE);
		// Default properties rank below command-line arguments, so the argument in the merge test
		// outranks its default.
		application.setDefaultProperties(defaults);
		return application.run(args);
	}

	@Test
	void unusedPortIsChosenOnceForEachName() {
		try (ConfigurableApplicationContext context = run(Map.of(), "--server.port=${port.unused}")) {
			Environment environment = context.getEnvironment();
			int port = Integer.parseInt(environment.getProperty("port.unused.web"));
			assertTrue(port >= 1 && port <= 65535);
			// Reading the same name a second time must give the same number, not a new port.
			assertEquals(String.valueOf(port), environment.getProperty("port.unused.web"));
			// server.port resolves through ${port.unused}, so both reads must agree.
			assertEquals(environment.getProperty("port.unused"), environment.getProperty("server.port"));
		}
	}

	@Test
	void encValueDecryptsAndBadValueGivesNull() throws Exception {
		String secret = new EncPropertySource().encrypt("secret");
		try (ConfigurableApplicationContext context = run(Map.of(), "--x=${ENC#" + secret + "}")) {
			// A malformed name gives null instead of failing startup, as the active check
			// confirms.
			assertNull(context.getEnvironment().getProperty("ENC#AAAA"));
			assertEquals("secret", context.getEnvironment().getProperty("x"));
			assertTrue(context.isActive());
		}
	}

	@Test
	void mergeGivesEachSourceOnceHighestFirst() {
		try (ConfigurableApplicationContext context = run(Map.of("my.list", "fromdefault"), "--my.list=fromargs")) {
			Environment environment = context.getEnvironment();
			assertArrayEquals(new String[] { "fromargs", "fromdefault" }, environment.getProperty("Merge#my.list", String[].class));
			// A key no source holds gives an empty array, not null.
			assertArrayEquals(new String[0], environment.getProperty("Merge#no.such.key", String[].class));
		}
	}
}
