package com.melvavio.boot.configure;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * 处理自动选择可用端口
 * 处理端口动态绑定, 查找到端口后缓存到下个环境参数方便使用
 * 以port.unused开始进行分配
 */
public class PortPropertySource extends PropertySource<Object> implements EnvironmentPostProcessor {
	private Map<String, String> map = new HashMap<>();

	public PortPropertySource() {
		super("port");
	}

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		environment.getPropertySources().addAfter("systemEnvironment", this);
	}

	@Override
	public Object getProperty(String name) {
		// Each distinct name starting with "port.unused" gets its own port. It is cached, so
		// repeat lookups of one name return the same port.
		if (name.startsWith("port.unused")) {
			String port = map.get(name);
			if (null == port) {
				port = getAutoBind();
				map.put(name, port);
			}
			return port;
		}
		return null;
	}

	private String getAutoBind() {
		try {
			// A ServerSocket on port 0 takes an OS-chosen free TCP port. It is closed at once, so
			// that port is free only at that moment.
			ServerSocket socket = new ServerSocket(0);
			String port = String.valueOf(socket.getLocalPort());
			socket.close();
			System.err.println("find port ===> " + port);
			return port;
		} catch (IOException e) {
			throw new RuntimeException("can not find port err", e);
		}
	}
}
