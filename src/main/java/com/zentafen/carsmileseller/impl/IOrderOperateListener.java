package com.zentafen.carsmileseller.impl;

/**
 * Receives the cancel and delete actions of an order row.
 */
public interface IOrderOperateListener {

	/**
	 * @param action : OrderFrame.ORDER_OP_CANCEL or OrderFrame.ORDER_OP_DELETE
	 * @param position : the row's index in the order list
	 */
	void operateOrder(int action, int position);
}
