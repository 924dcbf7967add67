/*
 * Parses one experiment definition from a JSONObject into version, id, weight, tags, conditions
 * and variants, validating as it goes, and toJson writes it back out. JSON keys and error messages
 * come from the strings table, which the static block fills at class load. Any failure, whether an
 * ApptimizeException from a check or an exception from the JSON library, propagates unchanged
 * through rethrow. collectItems flattens the VariableSet entries reachable from the conditions and
 * variants into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig extends BaseConfig {
   private final int version;
   private final String id;
   private final int weight;
   private final List<String> tags = new ArrayList<String>();
   private final List<ExperimentCondition> conditions = new ArrayList<ExperimentCondition>();
   private final List<Variant> variations;

   /**
    * Checks run in order: version must equal 3, id must be non-null and non-empty, and every tag
    * must be non-null and non-empty. The first failed check throws before any later field is read.
    * The final fields are assigned only on the success path, which the compiler accepts because
    * the catch block always throws.
    */
   protected ExperimentConfig(JSONObject object, ExecutionContext context) {
      super();
      boolean bool = Toggles.loopGuard;

      try {
         this.version = object.getInt(strings[2]);
         if (this.version != 3) {
            throw new ApptimizeException(strings[3]);
         } else {
            this.id = object.getString(strings[12]);
            if (this.id != null && !"".equals(this.id)) {
               this.weight = object.getInt(strings[7]);

               JSONArray array = object.getJSONArray(strings[9]);
               int i = 0;
               while (i != array.length()) {
                  String tag = array.getString(i);
                  if (tag == null || "".equals(tag)) {
                     throw new ApptimizeException(strings[10]);
                  }

                  this.tags.add(tag);
                  ++i;
                  if (bool) {
                     break;
                  }
               }

               // An empty tags array passes the per-tag loop untouched and is rejected here, so a
               // config always has at least one tag.
               if (this.tags.size() == 0) {
                  throw new ApptimizeException(strings[5]);
               } else {
                  // Conditions under the second key are appended after those from the first, into
                  // the same list, and only when the key at index 11 is present.
                  parseConditions(this.conditions, object, strings[1], context);
                  if (object.has(strings[11])) {
                     parseConditions(this.conditions, object, strings[4], context);
                  }

                  // Defaults to an empty list, so toJson and collectItems can iterate it when the
                  // object has no variants.
                  this.variations = new ArrayList<Variant>();
                  if (object.has(strings[0])) {
                     JSONArray variants = object.getJSONArray(strings[8]);
                     int i2 = 0;
                     do {
                        if (i2 >= variants.length()) {
                           break;
                        }
                        JSONObject variantObj = variants.getJSONObject(i2);
                        this.variations.add(Variant.fromJson(variantObj));
                        ++i2;
                     } while (!bool);
                  }

                  if (Logger.count != 0) {
                     Toggles.loopGuard = !bool;
                  }

               }
            } else {
               throw new ApptimizeException(strings[6]);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Appends ExperimentCondition.fromJson for each object of the array under name, in array order.
    * A missing key or a non-object element raises the JSON library's exception, which rethrow
    * passes on.
    */
   private static void parseConditions(List<ExperimentCondition> conditions, JSONObject object, String name, ExecutionContext context) {
      boolean bool = Toggles.loopGuard;
      try {
         JSONArray array = object.getJSONArray(name);
         int i = 0;

         do {
            if (i == array.length()) {
               break;
            }
            conditions.add(ExperimentCondition.fromJson(array.getJSONObject(i), context));
            ++i;
         } while (!bool);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   private static final String[] strings;

   public static ExperimentConfig fromJson(JSONObject object, ExecutionContext context) {
      return new ExperimentConfig(object, context);
   }

   /**
    * Writes the scalar fields first, then tags, conditions and variations as arrays in stored
    * order, each element through its own toJson.
    */
   @Override
   public JSONObject toJson() {
      boolean bool = Toggles.loopGuard;
      try {
         JSONObject object = new JSONObject();
         object.put(strings[17], this.version);
         object.put(strings[16], this.id);
         object.put(strings[14], this.weight);

         JSONArray tagArr = new JSONArray();
         Iterator tagItr = this.tags.iterator();
         while (tagItr.hasNext()) {
            String tag = (String) tagItr.next();

            tagArr.put(tag);

            if (bool) {
               break;
            }
         }
         object.put(strings[18], tagArr);

         JSONArray condArr = new JSONArray();
         Iterator condItr = this.conditions.iterator();
         while (condItr.hasNext()) {
            ExperimentCondition condition = (ExperimentCondition) condItr.next();
            JSONObject condJson = condition.toJson();
            condArr.put(condJson);
            if (bool) {
               break;
            }

         }
         object.put(strings[15], condArr);

         JSONArray variationArr = new JSONArray();
         Iterator varItr = this.variations.iterator();
         while (varItr.hasNext()) {
            Variant variant = (Variant) varItr.next();
            JSONObject varJson = variant.toJson();
            variationArr.put(varJson);

            if (bool) {
               break;
            }
         }
         object.put(strings[13], variationArr);

         return object;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * For each condition, adds the target entries of every usage of each Container in getToggles().
    * It then adds those of the condition's own getToggle() if that is a Container. After all
    * conditions come each variant's target entries. Non-Container toggles add nothing, and
    * repeated entries are kept. Example: two conditions with one Container usage each, plus one
    * variant, yield three entry groups in that order.
    */
   @Override
   public List<VariableSet> collectItems() {
      boolean bool = Toggles.loopGuard;
      List<VariableSet> resultList = new ArrayList<VariableSet>();

      Iterator condItr = this.getConditions().iterator();
      ExperimentCondition condition;
      while (condItr.hasNext()) {
         condition = (ExperimentCondition) condItr.next();
         Iterator criterionItr = condition.getToggles().iterator();
         while (criterionItr.hasNext()) {
            Toggles criterion = (Toggles) criterionItr.next();
            if (criterion instanceof Container) {
               Container container = (Container) criterion;
               List<Wrapper> usages = container.getUsages();
               Iterator usageItr = usages.iterator();

               while (usageItr.hasNext()) {
                  Wrapper usage = (Wrapper) usageItr.next();
                  resultList.addAll(usage.target.entries);
                  if (bool) {
                     break;
                  }
               }
            }
            if (bool) {
               break;
            }
         }

         Toggles var = condition.getToggle();
         if (var instanceof Container) {
            Container containerVar = (Container) var;
            List<Wrapper> usages = containerVar.getUsages();
            Iterator varUsageItr = usages.iterator();

            while (varUsageItr.hasNext()) {
               Wrapper usage = (Wrapper) varUsageItr.next();
               resultList.addAll(usage.target.entries);
               if (bool) {
                  break;
               }
            }
         }
         if (bool) {
            break;
         }
      }

      Iterator varItr = this.variations.iterator();
      while (varItr.hasNext()) {
         Variant variant = (Variant) varItr.next();
         resultList.addAll(variant.target.entries);
         if (bool) {
            break;
         }
      }

      return resultList;
   }

   @Override
   public int getVersion() {
      return this.version;
   }

   @Override
   public int getWeight() {
      return this.weight;
   }

   /**
    * Returns a read-only view, so callers cannot alter the parsed tags; getConditions below works
    * the same way.
    */
   @Override
   public List<String> getTags() {
      return Collections.unmodifiableList(this.tags);
   }

   public List<ExperimentCondition> getConditions() {
      return Collections.unmodifiableList(this.conditions);
   }

   /**
    * T is erased, so the cast is unchecked and the original throwable leaves as is, whether
    * checked or not. The RuntimeException return type lets callers write throw rethrow(...) so
    * that every path ends in a throw for the compiler.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // The string table is stored XOR-masked with a five-value cycling key.
   static {
      // Each entry is decoded once at class load, so strings[n] holds the decoded form of
      // encoded[n].
      String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
      strings = new String[encoded.length];
      for (int n = 0; n < encoded.length; n++) {
         strings[n] = decode(encoded[n]);
      }
   }

   /**
    * The key depends on position modulo 5; position 6, for example, uses 51. The result is
    * interned, and decoding twice gives back the input.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int n = 0; n < chars.length; n++) {
         int key;
         switch (n % 5) {
         case 0:
            key = 30;
            break;
         case 1:
            key = 51;
            break;
         case 2:
            key = 95;
            break;
         case 3:
            key = 74;
            break;
         default:
            key = 35;
         }
         chars[n] = (char) (chars[n] ^ key);
      }
      return new String(chars).intern();
   }
}
