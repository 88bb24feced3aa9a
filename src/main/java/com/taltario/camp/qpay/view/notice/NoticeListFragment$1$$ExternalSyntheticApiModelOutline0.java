/*
 * Declares an empty final class in the notice view package, with no members.
 */
package com.taltario.camp.qpay.view.notice;

public final class NoticeListFragment$1$$ExternalSyntheticApiModelOutline0 {
}
