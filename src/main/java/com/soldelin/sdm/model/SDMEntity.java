/*
 * Provides the base for model objects: an id, ready and full flags, a tag, and one background
 * loader per instance. Subclasses supply parse, create, createLoader, copy and the other hooks,
 * whose base versions throw NotImplementedException. load runs the subclass loader through
 * SDMAsyncReceive, and parseMap and parseList build collections by calling create on each JSON
 * value.
 */
package com.soldelin.sdm.model;

import android.content.Context;

import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMAsyncReceive;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.json.simple.JSONArray;

public class SDMEntity extends SDMImagable {
	private int id;
	/**
	 * Transient, so a serialized entity never carries a running loader.
	 */
	private transient SDMAsyncReceive<SDMEntity> loader;
	private boolean isReady;
	private String tag;
	private boolean isFull;
	
	public SDMEntity() {
		isFull = false;
		isReady = false;
		id = -1;
	}
	
	public SDMEntity(int id) {
		this.id = id;
	}
	
	/**
	 * Calls the overridable parse before subclass field initializers run, so a subclass field set
	 * by parse keeps its value only when it has no initializer. A null json yields id -1 and no
	 * parse.
	 */
	public SDMEntity(Object json) {
		if(json != null) {
			parse(json);
		} else {
			this.setId(-1);
		}
	}
	
	public void parse(Object json) {
		throw new NotImplementedException("Not implemented!");
	}
	
	/**
	 * Entries are keyed by the id each created entity reports, not by the JSON key; two entities
	 * with the same id keep only the last one.
	 */
	public SerializableSparseArray<SDMEntity> parseMap(Object json) {
		SerializableSparseArray<SDMEntity> entityMap = new SerializableSparseArray<SDMEntity>();
		Iterator<String> ids = JsonHelper.getKeys(json);
		if(ids != null) {
			while(ids.hasNext()) {
				SDMEntity entity = create(JsonHelper.getValue(json, ids.next()));
				entityMap.put(entity.getId(), entity);
			}
		}
		return entityMap;
	}

	/**
	 * A JSONArray keeps its element order; any other value goes through parseMap and comes out in
	 * keyAt order of that map.
	 */
	public List<SDMEntity> parseList(Object json) {
		List<SDMEntity> entityList = new ArrayList<SDMEntity>();
		if(json instanceof JSONArray) {
			JSONArray entityArray = (JSONArray) json;
			for(int i=0; i<entityArray.size(); ++i) {
				entityList.add(create(entityArray.get(i)));
			}
		} else {
			SerializableSparseArray<SDMEntity> entityArray = parseMap(json);
			for(int i=0; i<entityArray.size(); ++i) {
				entityList.add(entityArray.get(entityArray.keyAt(i)));
			}
		}

		return entityList;
	}

	public SDMEntity create(Object json) {
		throw new NotImplementedException("Not implemented!");
	}

	public SDMEntity copy() {
		throw new NotImplementedException("Not implemented");
	}
	
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity object) {
		throw new NotImplementedException("Not implemented");
	}
	
	/**
	 * Cancels any earlier load first, so each instance has at most one loader at a time and a
	 * stale result cannot follow a newer request.
	 */
	public void load(SDMEntity object, ResponseListener responseListener) {
		cancelLoading();
		this.loader = new SDMAsyncReceive<SDMEntity>(createLoader(object), responseListener).start();
	}
	
	public void load(SDMEntity object, String tag) {
		cancelLoading();
		this.loader = new SDMAsyncReceive<SDMEntity>(createLoader(object), tag).start();
	}
	
	public boolean isLoading() {
		return loader != null && !loader.isCancelled();
	}
	
	public void cancelLoading() {
		if(isLoading()) {
			// cancel(true) asks for the running task to be interrupted.
			loader.cancel(true);
		}
		// Cleared even when cancelling was not needed, so isLoading reads false afterward.
		loader = null;
	}
	
	public void attachTo(SDMEntity object) {
		throw new NotImplementedException("Not implemented!");
	}

	public String summarize(int maxLength) {
		throw new NotImplementedException("Not implemented!");
	}

	public boolean hasData() {
		throw new NotImplementedException("Not implemented!");
	};

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	public boolean isReady() {
		return isReady;
	}
	
	public SDMEntity setFull(boolean isFull) {
		this.isFull = isFull;
		return this;
	}

	public boolean isFull() {
		return isFull;
	}
	
	public boolean isEmpty() {
		return false;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}
	
	public List<SDMInfo> getInfos(Context context) {
		throw new NotImplementedException("Not implemented!");
	}
	
	/**
	 * Compares ids only, whatever the subclass: a country and a connexion that both have id 5 are
	 * equal.
	 */
	@Override
	public boolean equals(Object entity) {
		return (entity instanceof SDMEntity && ((SDMEntity) entity).getId() == this.getId());
	}
}
