/*
 * Plays two roles: each instance can be an ORMLite row holding one type id's priority, or a
 * manager for one type name that owns a list of such rows. The manager loads its rows lazily from
 * the database in priority order and keeps prioritiesMap from type id to list position. prioritize
 * sorts a caller's array of type ids by those positions, goUp and goDown reorder the list, and
 * save writes the positions back as priorities.
 */
package com.soldelin.sdm.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldelin.sdm.util.DatabaseHelper;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SDMEntityPriority implements Serializable {
	private static final long serialVersionUID = 2938978454661741916L;
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField(index = true)
	int type_id;
	@DatabaseField(index = true)
	String type_name;
	@DatabaseField(index = true)
	int priority;
	
	private boolean isChanged = false;
	private List<SDMEntityPriority> prioritiesList;
	/**
	 * Holds type id to index in prioritiesList, not the stored priority column; every change to
	 * the list must rebuild or extend it to match.
	 */
	private SerializableSparseArray<Integer> prioritiesMap;
	private DatabaseHelper databaseHelper;
	/**
	 * Used only by the manager role to pick rows; type_name is the column of a row.
	 */
	private String typeName;
	
	public SDMEntityPriority() { }
	
	public SDMEntityPriority(int id, String type_name, int type_id, int priority) {
		this.id = id;
		this.type_name = type_name;
		this.type_id = type_id;
		this.priority = priority;
	}
	
	public SDMEntityPriority(String type_name, int type_id, int priority) {
		this.id = -1;
		this.type_name = type_name;
		this.type_id = type_id;
		this.priority = priority;
	}
		
	public SDMEntityPriority(String typeName, Context context) {
		this.typeName = typeName;
		Log.d("SDMEntityPriority", "new DatabaseHelper");
		this.databaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * A null name never matches.
	 */
	public boolean equals(String type_name, int type_id) {
		return type_name == null ? false : this.type_name.equals(type_name) && this.type_id == type_id; 
	}
	
	public int getId() {
		return id;
	}
	
	public int getTypeId() {
		return type_id;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public String toString() {
		return id + ":" + type_name + ":" + type_id + ":" + priority;
	}
	
	/**
	 * Moves the id at position in the array just ahead of the one before it in the list. With the
	 * list [A,B,C], priorities {A,B,C} and position 2, C is inserted at index 1 giving [A,C,B,C];
	 * its old copy, now one slot further on, is removed at index 3, leaving [A,C,B]. Positions
	 * outside 1 to length-1 do nothing.
	 */
	public void goUp(int[] priorities, int position) {
		if(position > 0 && position < priorities.length) {
			int swapPosition = prioritiesMap.get(priorities[position]);
			int swapUpperPosition = prioritiesMap.get(priorities[position - 1]);
			prioritiesList.add(swapUpperPosition, prioritiesList.get(swapPosition));
			prioritiesList.remove(swapPosition + 1);
			
			// The map is rebuilt from scratch because every index between the two positions has
			// shifted.
			prioritiesMap.clear();
			for(int i=0; i<prioritiesList.size(); ++i) {
				prioritiesMap.put(prioritiesList.get(i).getTypeId(), i);
			}
			isChanged = true;
			prioritize(priorities);
		}
	}
	
	/**
	 * Moving an entry down is the same as moving the next entry up; goUp's bounds check makes the
	 * last position a no-op.
	 */
	public void goDown(int[] priorities, int position) {
		goUp(priorities, position + 1);
	}
	
	/**
	 * Sorts the caller's array in place, ascending by list position. Ids not yet known are first
	 * appended to the end of the list, so unknown ids sort after known ones in the order they are
	 * met.
	 */
	public void prioritize(int[] priorities) {
		if(prioritiesMap == null) {
			loadPriorities(typeName, databaseHelper);
		}
		int temp;
		for(int i=0; i<priorities.length; ++i) {
			addEntityIfNotExists(priorities[i]);
		}
		
		for(int i=0; i<priorities.length - 1; ++i) {
			for(int j=i+1; j<priorities.length; ++j) {
				if(prioritiesMap.get(priorities[i]) > prioritiesMap.get(priorities[j])) {
					temp = priorities[i];
					priorities[i] = priorities[j];
					priorities[j] = temp;
				}
			}
		}
	}
	
	/**
	 * Loads the rows for typeName ordered by priority, then maps each type id to its index. On an
	 * error the stack trace is printed and the map and list stay empty, so every id is then
	 * treated as new.
	 */
	private void loadPriorities(String typeName, DatabaseHelper databaseHelper) {
		prioritiesMap = new SerializableSparseArray<Integer>();
		prioritiesList = new ArrayList<SDMEntityPriority>();
		try {
			Dao<SDMEntityPriority, Integer> priorityDao = databaseHelper.getPriorityDao();
			QueryBuilder<SDMEntityPriority, Integer> queryBuilder = priorityDao.queryBuilder();
			queryBuilder.orderBy("priority", true);
			Where<SDMEntityPriority, Integer> where = queryBuilder.where();
			where.eq("type_name", typeName);
			
			PreparedQuery<SDMEntityPriority> preparedQuery = queryBuilder.prepare();
			prioritiesList = priorityDao.query(preparedQuery);
			
			for(int i=0; i<prioritiesList.size(); ++i) {
				prioritiesMap.put(prioritiesList.get(i).getTypeId(), i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addEntityIfNotExists(int typeId) {
		if(prioritiesMap.indexOfKey(typeId) < 0) {
			// A new row gets the current list size as its priority, which equals its new index, so
			// the map stays consistent. The three-argument constructor sets id -1, which marks the
			// row for creation in save.
			SDMEntityPriority element = new SDMEntityPriority(typeName, typeId, prioritiesList.size());
			prioritiesList.add(element);
			prioritiesMap.put(element.getTypeId(), element.getPriority());
		}
	}
	
	public List<SDMEntityPriority> getPrioritiesList() {
		if(prioritiesMap == null) {
			loadPriorities(typeName, databaseHelper);
		}
		return prioritiesList;
	}
	
	/**
	 * Returns the list position, not the stored column; an unknown id is appended first, so it
	 * gets the next free position.
	 */
	public int getPriority(int typeId) {
		if(prioritiesMap == null) {
			loadPriorities(typeName, databaseHelper);
		}
		addEntityIfNotExists(typeId);
		return prioritiesMap.get(typeId);
	}
	
	/**
	 * Writes only when isChanged is set, which only goUp does, so rows added by lookups alone are
	 * stored on the next save after a move. Each row's priority is reset to its list index; rows
	 * with id -1 are created and the rest are updated.
	 */
	public void save() {
		if(isChanged) {
			Dao<SDMEntityPriority, Integer> priorityDao;
			try {
				priorityDao = databaseHelper.getPriorityDao();
				SDMEntityPriority element;
				for(int i=0; i<prioritiesList.size(); ++i) {
					element = prioritiesList.get(i);
					element.setPriority(i);
					if(element.getId() == -1) {
						priorityDao.create(element);
					} else {
						priorityDao.update(element);
					}
				}
				
				Log.d(getClass().getSimpleName(), priorityDao.countOf() + " competitions saved.");
				isChanged = false;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
