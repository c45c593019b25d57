/*
 * Adds a getDTO variant to DtoBuilder that also takes string parameters.
 */
package com.melnenix.sync.service;

import java.util.Map;

public interface ConfigurableDtoBuilder<T> extends DtoBuilder<T> {
	public T getDTO(String id, Map<String, String> params);
}
