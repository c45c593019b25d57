package com.melnenix.sync.service;

/**
 * Interface implemented by supporting classes to build DTO
 * objects.
 * @param <T> entity type to be synchronized
 */
public interface DtoBuilder<T> {
	/**
	 * Runtime class token for T, the entity type this builder serves.
	 */
	public Class<T> getEntityType();
	public T getDTO(String id);
}
