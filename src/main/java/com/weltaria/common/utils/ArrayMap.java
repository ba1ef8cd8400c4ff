package com.weltaria.common.utils;

import java.util.LinkedHashMap;

//按加入顺序保存的Map
public class ArrayMap<K, V> extends LinkedHashMap<K, V> {
}
