// Stand-in for Navajo's InsertMongoAdapter: inserts a JSON document into datasource (database) / collection.
package com.dexels.navajo.mongo.adapter;

import com.dexels.navajo.script.api.Access;

import org.bson.Document;

public class InsertMongoAdapter {

	private String datasource;
	private String collection;
	private String insert;

	public void load(Access access) {
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void setInsert(String json) {
		this.insert = json;
	}

	public void store() {
		MongoConnection.collection(datasource, collection).insertOne(Document.parse(insert));
	}
}
