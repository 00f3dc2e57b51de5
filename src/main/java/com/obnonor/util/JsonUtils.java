package com.obnonor.util;

import com.crittercism.app.Crittercism;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
   /**
    * Helper method to get an object, and report any errors in JSON parsing while doing so to
    * Crittercism.
    */
   public static JSONObject getObjectAt(JSONArray list, int index)
   {
      try
      {
         if (list == null || index < 0)
         {
            return null;
         }

         return list.getJSONObject(index);
      }
      catch (JSONException e)
      {
         Crittercism.a(e);
      }

      return null;
   }

   /**
    * Helper method to get an array from a JSON object by key, and report any errors parsing the
    * input object to Crittercism.
    */
   public static JSONArray getArrayByKey(JSONObject list, String name)
   {
      try
      {
         if (list == null || name == null)
         {
            return null;
         }

         return list.getJSONArray(name);
      }
      catch (JSONException e)
      {
         Crittercism.a(e);
      }

      return null;
   }
}
