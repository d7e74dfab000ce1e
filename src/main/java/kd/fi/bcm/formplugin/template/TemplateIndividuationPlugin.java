/*
 * Narrows the template F7 list so each template group offers one version, unless the calling form
 * shows all versions or is exempt from filtering. It starts from the list's existing filters and
 * adds status 1 unless a showAll parameter was passed. It then queries templates ordered by number
 * and by version descending, and keeps the first row of each group plus every row with template
 * type 2. The kept ids become an id-in filter on the event.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBCMIndividuationPlugin;

/**
 * @description : 方案选择个性化
 */
public class TemplateIndividuationPlugin extends AbstractBCMIndividuationPlugin {
	private static final long serialVersionUID = 1L;
	private static final List<String> showAllVersionView = Collections.unmodifiableList(Lists.newArrayList("bcm_issheetmappingedit","bcm_isrpascheme","bcm_multiviewtemplate"));
	//对什么页面不做过滤
	private static final List<String> notFilterView = Collections.singletonList("bcm_individuationdis");

	@Override
	protected void addCustomF7Filter(BaseDataCustomControllerEvent event) {
		String parentFormId = null;
		if(null!=event.getListShowParameter()){
			parentFormId = event.getListShowParameter().getParentFormId();
		}
		if (notFilterView.contains(parentFormId)){
			return;
		}
		boolean isShowAllVersion = showAllVersionView.contains(parentFormId);
		List<QFilter> qFilters = event.getListShowParameter().getListFilterParameter().getQFilters();
		if (event.getListShowParameter()!=null){
			Object showAll = event.getListShowParameter().getCustomParam("showAll");
			if (null==showAll){
				qFilters.add(QFilter.of("status = ?", "1"));
			}
		}else {
			qFilters.add(QFilter.of("status = ?", "1"));
		}
		//根据版本号进行逻辑的处理
		try(DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.test.BeforeF7SelectPluginTest.setFilter(SetFilterEvent)",
				"bcm_templateentity", "id, group,templatetype", qFilters.toArray(new QFilter[0]), "number asc, versionnumber desc")) {

			Set<Long> groupExist = Sets.newHashSet();
			Set<Long> templateIds = Sets.newHashSet();
			// In query order, the first row seen for a group is kept because Set.add returns true
			// only for that first row. Later rows of the group are kept only in an all-versions
			// view or when their type is "2".
			queryDataSet.forEach(q -> {
				Long groupId = q.getLong("group");
				//生效版本为最新版本或者是补充模板都提供包含
				if (isShowAllVersion || groupExist.add(groupId) || "2".equals(q.getString("templatetype")))
					templateIds.add(q.getLong("id"));

			});
			List<QFilter> qfilters = event.getQfilters();
			// An empty id set still adds the filter.
			qfilters.add(new QFilter("id", "in", templateIds));
		}
	}
}
