/*
 * Drives WorkFlowServiceImpl through a WorkflowFactory whose data source is a proxy that opens a
 * new JDBC connection to the local MariaDB on every call. setUp loads the workflow file and clears
 * the trickle_step rows of the test issue, and tearDown clears them again. Each test therefore
 * starts with no steps stored for that item.
 */
package jp.co.cyrera.backlog.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.entity.Status;
import jp.co.cyrera.trickle.resource.Step;
import jp.co.cyrera.trickle.workflow.WorkflowFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Issue status changes through the workflow "issue.wf", kept in the MariaDB server.
 */
public class WorkFlowServiceImplTest {

	private static final int ISSUE_ID = 987654321;

	/**
	 * Whatever method is called, the proxy opens a new connection. The callers must close it, as
	 * tearDown does with try-with-resources.
	 */
	private final DataSource dataSource = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { DataSource.class },
			(proxy, method, args) -> DriverManager.getConnection("jdbc:mysql://localhost:3306/backlog", "backlog", "backlog"));
	private final WorkFlowServiceImpl service = new WorkFlowServiceImpl();

	@Before
	public void setUp() throws Exception {
		WorkflowFactory factory = new WorkflowFactory();
		factory.setDataSource(dataSource);
		service.setWorkflowFactory(factory);
		factory.create(WorkFlowServiceImpl.WORK_FLOW_FILE_NAME);
		// Clearing here also removes rows that an earlier run left behind if it stopped before
		// tearDown.
		tearDown();
	}

	@After
	public void tearDown() throws Exception {
		try (Connection con = dataSource.getConnection();
				PreparedStatement ps = con.prepareStatement("DELETE FROM trickle_step WHERE work_item_id = ?")) {
			ps.setInt(1, ISSUE_ID);
			ps.executeUpdate();
		}
	}

	@Test
	public void switchesStatusAlongTheWorkflow() {
		service.createWorkItem(ISSUE_ID);
		// The second argument is a transition id, as the closing step below shows; transition 1
		// moves the new item to status 1.
		assertEquals(Integer.valueOf(1), service.switchStatus(ISSUE_ID, 1));
		List<Integer> ids = new ArrayList<Integer>();
		for (Status s : service.getAvailableStatuses(ISSUE_ID))
			ids.add(s.getId());
		assertEquals("[2, 3, 4]", ids.toString());

		// The transition leading to status 4 is looked up rather than assumed.
		Integer closing = service.getTransitionId(ISSUE_ID, 4);
		assertEquals(Integer.valueOf(4), service.switchStatus(ISSUE_ID, closing));
		assertEquals("完了", service.getStatusLabel(4));
		Step[] history = service.getHistory(ISSUE_ID);
		Integer[] steps = new Integer[history.length];
		for (int i = 0; i < history.length; i++)
			steps[i] = history[i].getStepId();
		// The history starts with step 0 from createWorkItem and adds one step per switch.
		assertArrayEquals(new Integer[] { 0, 1, 4 }, steps);
	}

	@Test
	public void refusesATransitionTheCurrentStatusLacks() {
		service.createWorkItem(ISSUE_ID);
		service.switchStatus(ISSUE_ID, 1);
		try {
			// Status 1 offers no transition 1, so the repeat is refused and the history keeps its
			// two steps.
			service.switchStatus(ISSUE_ID, 1);
			fail();
		} catch (BacklogRuntimeException expected) {
		}
		assertEquals(Integer.valueOf(1), service.getHistory(ISSUE_ID)[1].getStepId());
		assertEquals(2, service.getHistory(ISSUE_ID).length);
	}
}
