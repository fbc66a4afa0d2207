// Part of the stand-in for Navajo's Mongo adapters: one client per server URL, the URL taken
// from the system property navajo.mongo.url (default mongodb://127.0.0.1:27017).
package com.dexels.navajo.mongo.adapter;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;

class MongoConnection {

	static final String URL_PROPERTY = "navajo.mongo.url";
	private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

	static MongoCollection<Document> collection(String database, String collection) {
		String url = System.getProperty(URL_PROPERTY, "mongodb://127.0.0.1:27017");
		return CLIENTS.computeIfAbsent(url, MongoClients::create).getDatabase(database).getCollection(collection);
	}
}
