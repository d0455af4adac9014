package com.melvavio.boot.configure;

import java.util.LinkedList;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * 合并一些配置
 */
public class MergePropertySource extends PropertySource<Object> implements EnvironmentPostProcessor{

	private ConfigurableEnvironment environment;

	public MergePropertySource() {
		super("merge");
	}

	private static final String BaseKey = "Merge#";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// The environment is kept so getMerge can read every property source later.
		this.environment = environment;
		environment.getPropertySources().addAfter("systemEnvironment", this);
	}

	@Override
	public Object getProperty(String name) {
		if(name.startsWith(BaseKey)){
			return getMerge(name.substring(BaseKey.length()));
		}

		return null;
	}

	private String[] getMerge(String key) {
		List<String> list = new LinkedList<>();
		try{
			// Sources are read in precedence order, passing over Spring Boot's attached view of all
			// the others. Only String values are collected, so a source without the key adds
			// nothing. If no source has it, the result is an empty array.
			for (PropertySource<?> s:environment.getPropertySources()){
				Object value = ConfigurationPropertySources.isAttachedConfigurationPropertySource(s) ? null : s.getProperty(key);
				if(value instanceof String){
					list.add((String)value);
				}
			}
			return list.toArray(new String[]{});
		} catch(Exception e) {
			throw new RuntimeException("Merger key["+key+"] err",e);
		}
	}
}
