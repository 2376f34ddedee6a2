/*
 * Holds a record of coin amounts, system tax, order and exchange numbers, a description,
 * settlement coins and status, creator and owner ids and names, and millisecond create and update
 * times. parse maps a JSON object string onto a new instance field by field. parseList walks a
 * JSON array, turns each element back into text and feeds it to parse, keeping the non-null
 * results. Creator and Owner are filled only by the full constructor or their setters, and
 * targeUserName only by parse or its setter.
 */
package com.alderen.mobile.android.fzzs.patient.entity;

import com.alderen.mobile.android.base.lib.util.Utils;
import com.alderen.mobile.android.lib.util.ConvertUtil;
import com.alderen.mobile.android.lib.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeEntity {

	/**
	 * Parsed from the Id key through ConvertUtil.strToInt.
	 */
	private int id;
	
	/**
	 * Amounts and status are kept as the raw strings from JSON; nothing here converts them to
	 * numbers.
	 */
	private String ChangeCoins;
	private String SystemTax;	
	private String OrderNumber;	
	private String ExchangeNumber;
	private String Description;	
	private String SettlementCoins;	
	private String SettlementStatus;
	/**
	 * Milliseconds, produced by Utils.getTimeInMilli in parse.
	 */
	private long UpdateTime;	
	private long CreateTime;	
	private String CreatorId;
	private String OwnerId;
	private String Creator;
	private String Owner;	
	/**
	 * Filled from the TargetUserName key in parse; the full constructor leaves it null.
	 */
	private String targeUserName;
	
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getChangeCoins() {
		return ChangeCoins;
	}
	
	public void setChangeCoins(String changeCoins) {
		ChangeCoins = changeCoins;
	}
	
	public String getSystemTax() {
		return SystemTax;
	}
	
	public void setSystemTax(String systemTax) {
		SystemTax = systemTax;
	}
	
	public String getOrderNumber() {
		return OrderNumber;
	}
	
	public void setOrderNumber(String orderNumber) {
		OrderNumber = orderNumber;
	}
	
	public String getExchangeNumber() {
		return ExchangeNumber;
	}
	
	public void setExchangeNumber(String exchangeNumber) {
		ExchangeNumber = exchangeNumber;
	}
	
	public String getDescription() {
		return Description;
	}
	
	public void setDescription(String description) {
		Description = description;
	}
	
	public String getSettlementCoins() {
		return SettlementCoins;
	}
	
	public void setSettlementCoins(String settlementCoins) {
		SettlementCoins = settlementCoins;
	}
	
	public String getSettlementStatus() {
		return SettlementStatus;
	}
	
	public void setSettlementStatus(String settlementStatus) {
		SettlementStatus = settlementStatus;
	}
	
	public long getUpdateTime() {
		return UpdateTime;
	}
	
	public void setUpdateTime(long updateTime) {
		UpdateTime = updateTime;
	}
	
	public long getCreateTime() {
		return CreateTime;
	}
	
	public void setCreateTime(long createTime) {
		CreateTime = createTime;
	}
	
	public String getCreatorId() {
		return CreatorId;
	}
	
	public void setCreatorId(String creatorId) {
		CreatorId = creatorId;
	}
	
	public String getOwnerId() {
		return OwnerId;
	}
	
	public void setOwnerId(String ownerId) {
		OwnerId = ownerId;
	}
	
	public String getCreator() {
		return Creator;
	}
	
	public void setCreator(String creator) {
		Creator = creator;
	}
	
	public String getOwner() {
		return Owner;
	}
	
	public void setOwner(String owner) {
		Owner = owner;
	}
	
	/**
	 * Returns null only when json is not a valid JSON object, because entity is created after that
	 * step; a JSONException from a later step returns the partly filled instance. Creator and
	 * Owner are not read from the JSON.
	 */
	public static TradeEntity parse(String json) {
		TradeEntity entity = null;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			entity = new TradeEntity();
			entity.setId(ConvertUtil.strToInt(JSONUtil.getJSONValue(jsonObject, "Id")));
			entity.setChangeCoins(JSONUtil.getJSONValue(jsonObject, "ChangeCoins"));
			entity.setSystemTax(JSONUtil.getJSONValue(jsonObject, "SystemTax"));
			entity.setOrderNumber(JSONUtil.getJSONValue(jsonObject, "OrderNumber"));
			entity.setExchangeNumber(JSONUtil.getJSONValue(jsonObject, "ExchangeNumber"));
			entity.setDescription(JSONUtil.getJSONValue(jsonObject, "Description"));
			entity.setSettlementCoins(JSONUtil.getJSONValue(jsonObject, "SettlementCoins"));
			entity.setSettlementStatus(JSONUtil.getJSONValue(jsonObject, "SettlementStatus"));
			entity.setUpdateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "UpdateTime")));
			entity.setCreateTime(Utils.getTimeInMilli(JSONUtil.getJSONValue(jsonObject, "CreateTime")));
			entity.setCreatorId(JSONUtil.getJSONValue(jsonObject, "CreatorId"));
			entity.setOwnerId(JSONUtil.getJSONValue(jsonObject, "OwnerId"));
			entity.setTargeUserName(JSONUtil.getJSONValue(jsonObject, "TargetUserName"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;		
	}
	
	/**
	 * Returns an empty list, never null, when json is not a JSON array; a JSONException partway
	 * through keeps the entries parsed so far. Each element goes through parse, so every entry
	 * follows parse's rules exactly.
	 */
	public static List<TradeEntity> parseList(String json){
		List<TradeEntity> hospitalEntities = new ArrayList<TradeEntity>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(json);			
			JSONObject jsonObject;
			TradeEntity entity;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = JSONUtil.getJSONObjectByIndex(jsonArray, i);
				entity = parse(jsonObject.toString());
				// parse returns null only for text that is not a JSON object, so such elements are
				// skipped.
				if (entity!=null) {
					hospitalEntities.add(entity);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return hospitalEntities;		
	}

	public TradeEntity() {
		
	}
	
	/**
	 * Sets every field except targeUserName, which stays null; the long times are stored as given,
	 * with no conversion.
	 */
	public TradeEntity(int id, String changeCoins, String systemTax,
			String orderNumber, String exchangeNumber, String description,
			String settlementCoins, String settlementStatus, long updateTime,
			long createTime, String creatorId, String ownerId, String creator,
			String owner) {
		super();
		this.id = id;
		ChangeCoins = changeCoins;
		SystemTax = systemTax;
		OrderNumber = orderNumber;
		ExchangeNumber = exchangeNumber;
		Description = description;
		SettlementCoins = settlementCoins;
		SettlementStatus = settlementStatus;
		UpdateTime = updateTime;
		CreateTime = createTime;
		CreatorId = creatorId;
		OwnerId = ownerId;
		Creator = creator;
		Owner = owner;
	}
	public String getTargeUserName() {
		return targeUserName;
	}
	public void setTargeUserName(String targeUserName) {
		this.targeUserName = targeUserName;
	}
	
}
