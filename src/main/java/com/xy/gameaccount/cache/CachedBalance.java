/*
 * Holds one account's currency in one partition, split into a bound part (aBalance) and an unbound
 * part (bBalance), and converts it to and from JSON for storage. Each of the three debit methods
 * picks which part pays first and whether the other part may cover the shortfall. All three reject
 * a negative amount with BalanceException code 6 and an insufficient total with code 5.
 * decABalanceOnly uses code 9 when only the bound part is short. Fields change only after the
 * checks pass, so a thrown exception leaves both balances as they were. addBBalance first pays
 * back a negative bound part before crediting the unbound part.
 */
package com.xy.gameaccount.cache;

import com.xy.gameaccount.util.BalanceException;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.util.ajax.JSON;

/**
 * 用来缓存帐号货币信息的数据
 * 
 */
public class CachedBalance {

	/** 外部用来关联的id */
	private int id;
	/** 充值分区 */
	private String partition;
	/** 绑定金币 */
	private long aBalance;
	/** 未绑定金币 */
	private long bBalance;

	/**
	 * @return 帐号Id
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getPartition() {
		return partition;
	}
	
	public void setPartition(String partition){
		this.partition = partition;
	}

	/**
	 * @return 绑定金币
	 */
	public long getABalance() {
		return aBalance;
	}

	public void setABalance(long aBalance) {
		this.aBalance = aBalance;
	}

	public long getBBalance() {
		return bBalance;
	}

	public void setBBalance(long bBalance) {
		this.bBalance = bBalance;
	}

	/**
	 * @return 获取帐号对象所有的货币信息
	 */
	public long getBalance() {
		// Both parts are summed, so a negative bound part lowers the total.
		return aBalance + bBalance;
	}
	
	public void parse(String json){
		// The casts expect integer values to arrive as Long, and id is narrowed to int. A missing
		// key makes the unboxing fail with NullPointerException.
		Map map = (Map)JSON.parse(json);
		this.id = ((Long)map.get("id")).intValue();
		this.partition = (String)map.get("partition");
		this.aBalance = (Long)map.get("abalance");
		this.bBalance = (Long)map.get("bbalance");
	}
	
	public String toJSON(){
		Map map = new HashMap();
		// These keys must match the ones parse reads back.
		map.put("id", this.id);
		map.put("partition", this.partition);
		map.put("abalance", this.aBalance);
		map.put("bbalance", this.bBalance);
		return JSON.toString(map);
	}

	/**
	 * 只减少绑定货币的数量
	 * 
	 * @param value
	 * @throws BalanceException
	 */
	public void decABalanceOnly(long value) throws BalanceException {
		if (value >= 0) {
			if (aBalance >= value) {
				aBalance -= value;
			} else{
				/** 绑定货币不足，但总额足够 */
				if (aBalance + bBalance >= value) {
					// Example: aBalance 3, bBalance 10, value 5. The bound part is short but the
					// total of 13 covers it, so code 9 is thrown and nothing changes.
					throw new BalanceException(9);
				} else {
					/** 帐号代币不足 */
					throw new BalanceException(5);
				}
			}
		} else {
			/** 参数错误 */
			throw new BalanceException(6);
		}
	}


	/**
	 * 减少绑定货币，不足部分用未绑定货币补
	 * 
	 * @param value
	 * @throws BalanceException
	 */
	public void decABalance(long value) throws BalanceException {
		if (value >= 0) {
			// A bound part that is zero or negative is skipped entirely, and the whole amount
			// comes from bBalance.
			if (aBalance > 0) {
				if (aBalance >= value) {
					aBalance -= value;
					return;
				} else {
					/** 绑定代币不足，不足部分用未绑定补 */
					value -= aBalance;
					if (bBalance >= value) {
						aBalance = 0;
						bBalance -= value;
					} else {
						/** 帐号代币不足 */
						throw new BalanceException(5);
					}
				}
			} else {
				if (bBalance >= value) {
					bBalance -= value;
				} else {
					/** 帐号代币不足 */
					throw new BalanceException(5);
				}
			}
		} else {
			/** 参数错误 */
			throw new BalanceException(6);
		}
	}

	/**
	 * 减少未绑定货币，不足部分用绑定货币补
	 * 
	 * @param value
	 * @throws BalanceException
	 */
	public void decBBalance(long value) throws BalanceException {
		if (value >= 0) {
			if (bBalance > 0) {
				if (bBalance >= value) {
					bBalance -= value;
					return;
				} else {
					/** 未绑定代币不足，使用绑定代币补足 */
					value -= bBalance;
					// Example: b=2, a=10, value 5 gives value 3, then a=7 and b=0.
					if (aBalance >= value) {
						aBalance -= value;
						bBalance = 0;
					} else {
						/** 帐号代币不足 */
						throw new BalanceException(5);
					}
				}
			} else {
				/** 没有未绑定代币，全部从绑定代币扣除 */
				if (aBalance >= value) {
					aBalance -= value;
				} else {
					/** 帐号代币不足 */
					throw new BalanceException(5);
				}
			}
		} else {
			/** 参数错误 */
			throw new BalanceException(6);
		}
	}

	/**
	 * 绑定值加上一个数值
	 * 
	 * @param value
	 */
	public void addABalance(long value) {
		// There is no sign check, so a negative value lowers the bound part and can make it
		// negative.
		aBalance += value;
	}

	/**
	 * 未绑定值加上一个数值，绑定值为负时先补足绑定值
	 * 
	 * @param value
	 */
	public void addBBalance(long value) {
		if (aBalance < 0) {
			// Example with a=-5: value 3 gives temp -2, which stays in aBalance. Value 8 gives
			// temp 3, so aBalance becomes 0 and bBalance grows by 3.
			long temp = aBalance + value;
			if (temp <= 0) {
				aBalance = temp;
			} else {
				aBalance = 0;
				bBalance += temp;
			}
		} else {
			bBalance += value;
		}
	}

}
