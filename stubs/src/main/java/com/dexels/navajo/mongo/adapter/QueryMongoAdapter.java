// Stand-in for Navajo's QueryMongoAdapter: the documents of datasource (database) / collection that match a query.
package com.dexels.navajo.mongo.adapter;

import com.dexels.navajo.mongo.resultset.MongoResultMap;
import com.dexels.navajo.script.api.Access;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class QueryMongoAdapter {

	private String datasource;
	private String collection;
	private Document query = new Document();

	public void load(Access access) {
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public void setQuery(Document query) {
		this.query = query;
	}

	public List<MongoResultMap> getResults() {
		List<MongoResultMap> results = new ArrayList<>();
		for (Document d : MongoConnection.collection(datasource, collection).find(query)) {
			results.add(new MongoResultMap(d));
		}
		return results;
	}
}
