/*
 * Builds a Gson JsonObject for an object by reflection. It collects fields from the class and its
 * superclasses, drops static and transient fields and those annotated with ExcludeField, orders
 * the rest by their JSON name, and serializes each value through the supplied context.
 */
package com.evnoza.tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import serialization.ExcludeField;

public class BXSerializerUtil {

    /**
     * Walks up to but not including Object, adding the subclass's fields before those of each
     * superclass.
     */
    public static List<Field> getFields(Class<?> aClass) {
        List<Field> result = new ArrayList<>();
        while (aClass != null && aClass != Object.class) {
            result.addAll(Arrays.asList(aClass.getDeclaredFields()));
            aClass = aClass.getSuperclass();
        }
        return result;
    }

    public static JsonObject getSerializedJson(Object src,
            Type typeOfSrc,
            JsonSerializationContext context) {
        JsonObject serializedJson = new JsonObject();
        Class<?> srcClass = src.getClass();

        List<Field> includedFields = new ArrayList<>();
        for (Field field : getFields(srcClass)) {
            ExcludeField excludeField = field.getAnnotation(ExcludeField.class);
            boolean isTransient = Modifier.isTransient(field.getModifiers());

            if (excludeField == null && !isTransient && !Modifier.isStatic(field.getModifiers())) {
                includedFields.add(field);
            }
        }

        // 给key，也就是json字段排序
        includedFields.sort(new Comparator<Field>() {
            @Override
            public int compare(Field o1, Field o2) {
                // String.compareTo orders by UTF-16 code units, so "Zeta" sorts before "alpha";
                // the sort is stable, so fields that share a name keep subclass-first order, and
                // the subclass value, added first, is kept.
                return getSerializedName(o1).compareTo(getSerializedName(o2));
            }
        });

        for (Field field : includedFields) {
            try {
                String name = getSerializedName(field);
                // Private fields are made readable first; a field that still cannot be read throws
                // IllegalAccessException, which is printed, and the field is left out of the result.
                field.setAccessible(true);
                Object value = field.get(src);
                if (!serializedJson.has(name)) {
                    serializedJson.add(name, context.serialize(value));
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return serializedJson;
    }

    /**
     * Uses the SerializedName value when present, otherwise the Java field name.
     */
    public static String getSerializedName(Field field) {
        SerializedName serializedName = field.getAnnotation(SerializedName.class);
        if (serializedName != null) {
            return serializedName.value();
        }
        return field.getName();
    }
}
