package com.huaban.sdk.api.promotion;

import com.huaban.bizhi.api.bean.TerminalProperty;

/**
 * Asks for the promoted apps. It declares no fields, so all content comes from TerminalProperty.
 */
public class PromotionListRequest extends TerminalProperty<PromotionListRequest> {

}
