// Stand-in for Navajo's MongoResultMap: one document of a query's result.
package com.dexels.navajo.mongo.resultset;

import org.bson.Document;

public class MongoResultMap {

	private final Document document;

	public MongoResultMap(Document document) {
		this.document = document;
	}

	public Object getProperty(String field) {
		return document.get(field);
	}
}
