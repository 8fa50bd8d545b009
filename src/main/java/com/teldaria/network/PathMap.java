/*
 * Holds a JSON object as a HashMap and reads nested values by slash-separated path. getByPath
 * walks maps by key and lists or arrays by index. get then serializes the found value to compact
 * JSON and parses it back as the requested class. The typed getters build on get, and each
 * overload that takes a default returns it when anything throws. json() turns the whole map back
 * into compact JSON, which the API classes use as request bodies.
 */
package com.teldaria.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

import com.teldaria.asserts.Checks;

public class PathMap extends HashMap<String,Object> {
	
		public PathMap(){
			
		}
		
		/**
		 * Copies a Map's entries, casting its keys to String without a check; any other type
		 * throws IllegalArgumentException.
		 */
		public PathMap(Object obj){
			if(!(obj instanceof Map)){
				throw new IllegalArgumentException("传入的参数必须是个Map类，当前类为:" + obj.getClass());
			}
			
			for(Map.Entry<String, Object> item : ((Map<String,Object>) obj).entrySet()){
				this.put(item.getKey(), item.getValue());
			}
			
		}
		
		/**
		 * The text is parsed twice: once to check that the top level is an object, and once to
		 * copy its entries.
		 */
		public PathMap(String json){
			if(!(Json.fromJson(json) instanceof Map)){
				throw new IllegalArgumentException("传入的参数必须是个Map类");
			}
			
			for(Map.Entry<String, Object> item : ((Map<String,Object>) Json.fromJson(json)).entrySet()){
				this.put(item.getKey(), item.getValue());
			}
		}
		
		/**
		 * Example "Data/0/Name": "Data" is a map key, "0" indexes the List found there, and "Name"
		 * is a key of element 0. A numeric segment is treated as an index only when the current
		 * value is a List or Object[]; on a Map it is an ordinary key. An index past the end
		 * returns null.
		 */
		private Object getByPath(String path){
			String[] segments = path.split("/");
			int size = segments.length;
			Object object = this;
			for(int i = 0 ; i < size ; i++){
				String segment = segments[i];
				if(isNumeric(segment) && isIndexable(object)){
					int index = Integer.parseInt(segment);
					if(object instanceof List){
						if(((List) object).size() > index){
							object = ((List) object).get(index);
						}else{
							return null;
						}
					}else if(object instanceof Object[]){
						if(((Object[])object).length > index){
							object = ((Object[]) object)[index];
						}else{
							return null;
						}
					}
					continue;
				}
				if(object instanceof Map){
					object = ((Map)object).get(segment);
					continue;
				}
				Checks.checkNotNull(null,"对不起，你的参数不合法");
			}
			return object;
		}
		
		private boolean isIndexable(Object object){
			return object instanceof List || object instanceof Object[];
		}
		
		private boolean isNumeric(Object obj){
			boolean flag = false;
			if(obj != null){
				try {
					Long.parseLong(obj.toString());
					flag = true;
				} catch (Exception e) {
				}
			}
			return flag;
		}
	
		@Override
		public boolean equals(Object another){
			// Compares only keys found in both maps, by the toString of their values, so {a:1}
			// equals {a:1, b:2}.
			if(another instanceof PathMap){
				for(Map.Entry<String, Object> item : this.entrySet()){
					for(Map.Entry<String, Object> otherItem : ((PathMap) another).entrySet()){
						boolean sameKey = item.getKey() == null ? otherItem.getKey() == null : item.getKey().equals(otherItem.getKey());
						if(sameKey && !item.getValue().toString().equals(otherItem.getValue().toString())){
							return false;
						}
					}
				}
				return true;
			}else{
				return super.equals(another);
			}
		}
		
		public <T> T[] getArray(String path,Class<T> clazz){
			return Json.fromJsonAsArray(clazz, Json.toJson(this.getByPath(path), JsonFormat.compact()));
		}
	
		public boolean getBoolean(String path){
			// If the conversion yields null, unboxing to boolean throws NullPointerException,
			// which the overload with a default turns into def; getInt and getLong work the same
			// way.
			return get(path, Boolean.class);
		}
		
		public boolean getBoolean(String path,boolean def){
			try {
				return getBoolean(path);
			} catch (Exception e) {
				return def;
			}
		}
		
		public Double getDouble(String path){
			return get(path, Double.class);
		}
		
		public Double getDouble(String path,double def){
			try {
				return getDouble(path);
			} catch (Exception e) {
			   return def;
			}
		}
		
		public Float getFloat(String path){
			return get(path, Float.class);
		}
		
		public Float getFloat(String path,float def){
			try {
				return getFloat(path);
			} catch (Exception e) {
				return def;
			}
		}
		
		public int getInt(String path){
			return get(path, Integer.class);
		}
		
		public int getInt(String path,int def){
			try {
				return getInt(path);
			} catch (Exception e) {
				return def;
			}
		}
		
		public <T> List<T> getList(String path,Class<T> clazz){
			return Json.fromJsonAsList(clazz, Json.toJson(this.getByPath(path), JsonFormat.compact()));
		}
		public <T> T get(String path,Class<T> clazz){
			return Json.fromJson(clazz, Json.toJson(this.getByPath(path), JsonFormat.compact()));
		}
		
		public long getLong(String path){
			return get(path, Long.class);
		}
		
		public long getLong(String path,long def){
			try {
				return getLong(path);
			} catch (Exception e) {
				return def;
			}
		}
		
		public PathMap getPathMap(String path){
			return new PathMap(Json.toJson(this.getByPath(path), JsonFormat.compact()));
		}
		
		public String getString(String path){
			return get(path,String.class);
		}
		
		
		public String getString(String path,String def){
			try {
				return getString(path);
			} catch (Exception e) {
				return def;
			}
		}
		
		public String json(){
			return Json.toJson(this, JsonFormat.compact());
		}
		
		/**
		 * An odd argument count throws IllegalArgumentException. With ignoreNull, a pair whose key
		 * or value is null is skipped, so "a", 1, "b", null stores only a=1; otherwise nulls go to
		 * Checks.checkNotNull. Keys are stored by their toString().
		 */
		public void put(boolean ignoreNull, Object... keyValues){
			if(keyValues.length % 2 != 0){
				throw new IllegalArgumentException("参数键值对必须配对，现在为单数");
			}
			for(int i = 0 ,length = keyValues.length ; i < length ;){
				Object key = keyValues[i];
				if(key == null && ignoreNull){
					i += 2;
					continue;
				}
				 Checks.checkNotNull(key, "键值对中的键不能为空");
				 Object value = keyValues[i+1];
				 if(value == null && ignoreNull){
					i += 2;
					continue;
				 }
				 Checks.checkNotNull(value, "键值对中的值不能为空");
				 super.put(key.toString(), value);
				 i += 2;
			}
		}
		
		
		/**
		 * A two-argument call with a String key, such as put("Lan", x), binds to HashMap.put
		 * rather than here, because Java tries overloads without varargs first.
		 */
		public void put(Object... keyValues){
			this.put(false, keyValues);
		}
}
