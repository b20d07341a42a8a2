package com.huaban.bizhi.api.bean;

/**
 * The answer to a PromotionLogRequest. It carries nothing the app reads.
 */
public class PromotionLogResponse {
}
