/*
 * Declares the admin operations behind the XML-RPC API: listing, adding, updating and deleting
 * users, projects, project members and custom fields. Arguments and results are plain maps and
 * object arrays, which are the shapes XML-RPC carries as structs and arrays.
 */
package jp.co.cyrera.backlog.service;

import java.util.Map;

public interface XmlRpcAdminService {

	public Object[] getUsers();

	public Map<String, Object> addUser(Map<String, Object> map);

	public Map<String, Object> updateUser(Map<String, Object> map);

	public Map<String, Object> deleteUser(Integer id);

	public Object[] getProjects();

	public Map<String, Object> addProject(Map<String, Object> map);

	public Map<String, Object> updateProject(Map<String, Object> map);

	public Map<String, Object> deleteProject(Integer id);

	public Object[] getProjectUsers(Integer id);

	public Object[] addProjectUser(Map<String, Object> map);

	public Object[] deleteProjectUser(Map<String, Object> map);

	public Object[] updateProjectUsers(Map<String, Object> map);

	public Map<String, Object> addCustomField(Map<String, Object> map);

	public Map<String, Object> updateCustomField(Map<String, Object> map);

	public Map<String, Object> deleteCustomField(Integer attributeId);
}
