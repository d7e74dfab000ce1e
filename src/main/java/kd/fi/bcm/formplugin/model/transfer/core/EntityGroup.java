/*
 * Redirects an entity to a replacement entity when the export files include the replacement. The
 * static BiMap holds replacer → replaced pairs, registered at class load only for replacers that
 * exist in the environment. addFileNames records the base names of the files found, and
 * getEntityReplacer switches only to a replacer whose file was recorded, so addFileNames must run
 * first.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class EntityGroup {

  // 实体替换映射：实体 -> 被替换的实体
  public static final BiMap<String, String> ENTITY_REPLACER_LIST = HashBiMap.create();

  protected static final Set<String> fileNames = new HashSet<>(64);

  static {
    if (EntityPropertyParseHelper.isExist("bcm_adjustcatalogscope")) {
      ENTITY_REPLACER_LIST.put("bcm_adjustcatalogscope", "bcm_templatecatalog");
    }

    if (EntityPropertyParseHelper.isExist("bcm_adjustbalanceset")) {
      ENTITY_REPLACER_LIST.put("bcm_adjustbalanceset", "bcm_configsetting");
    }

    if (EntityPropertyParseHelper.isExist("bcm_invelimtemplate")) {
      ENTITY_REPLACER_LIST.put("bcm_invelimtemplate", "bcm_invelimtemplatebase");
    }
  }

  /**
   * Example: bcm_templatecatalog inverts to bcm_adjustcatalogscope, which is returned if that file
   * was recorded; otherwise both bcm_templatecatalog and bcm_adjustcatalog give bcm_adjustcatalog.
   */
  public static String getEntityReplacer(String entityName) {
    String replacerEntity = ENTITY_REPLACER_LIST.inverse().getOrDefault(entityName, entityName);
    if (!entityName.equals(replacerEntity) && fileNames.contains(replacerEntity)) {
      return replacerEntity;
    } else if("bcm_adjustcatalog".equals(entityName) || "bcm_templatecatalog".equals(entityName)) {
      return "bcm_adjustcatalog";
    }
    return entityName;
  }

  public static boolean isSalveEntity(String entityName) {
    String replacer = getEntityReplacer(entityName);
    return !entityName.equals(replacer);
  }

  public static void addFileNames(List<File> entityFiles) {
    // Cuts each name at its last dot, so bcm_x.json becomes bcm_x; a name with no dot makes
    // substring throw.
    fileNames.addAll(entityFiles.stream().map(x ->x.getName().substring(0,x.getName().lastIndexOf(".")) ).collect(Collectors.toSet()));
  }
}
