/*
 * Implementations fill the given ResponseParam from a source of type T and return a ResponseParam.
 */
package com.chinaums.mposplugin.model.param;

/**
 * 把一笔交易的结果映射到返回给调用方的 ResponseParam
 */
public interface IResponse<T> {
    ResponseParam setResponseParam(T source, ResponseParam responseParam);
}
