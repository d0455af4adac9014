package com.melvavio.boot.configure;

import org.springframework.boot.SpringApplication;
import org.springframework.core.env.Environment;

/**
 * Starts a plain Spring Boot application and prints each argument that is not an option as
 * its Environment resolves it.
 */
public class Example {
	public static void main(String[] args) {
		Environment environment = SpringApplication.run(Example.class, args).getEnvironment();
		for (String name : args) {
			if (!name.startsWith("--")) {
				System.out.println(name + " = " + environment.getProperty(name));
			}
		}
	}
}
