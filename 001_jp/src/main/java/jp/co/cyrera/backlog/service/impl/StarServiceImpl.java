/*
 * Service layer for stars. Reads go straight to StarDao. Adding a star also writes a StarNotify
 * row when the star has a recipient, and removal is allowed only for the star's presenter.
 */
package jp.co.cyrera.backlog.service.impl;

import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.BacklogRuntimeException;
import jp.co.cyrera.backlog.dao.StarDao;
import jp.co.cyrera.backlog.dao.StarNotifyDao;
import jp.co.cyrera.backlog.entity.Star;
import jp.co.cyrera.backlog.entity.StarNotify;
import jp.co.cyrera.backlog.service.StarService;
import jp.co.cyrera.backlog.service.UserService;

public class StarServiceImpl extends BaseService implements StarService {

	private StarDao starDao;
	private StarNotifyDao starNotifyDao;
	private UserService userService;

	public void setStarDao(StarDao starDao) {
		this.starDao = starDao;
	}

	public void setStarNotifyDao(StarNotifyDao starNotifyDao) {
		this.starNotifyDao = starNotifyDao;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Override
	public Star getStarById(Integer id) {
		return starDao.getStarById(id);
	}

	@Override
	public List<Star> getStarsMatch(String url) {
		return starDao.getStarsByUrl(url);
	}

	@Override
	public List<Star> getStarsForwardMatch(String url) {
		return starDao.getStarsForwardMatchByUrl(url);
	}

	@Override
	public List<Star> getStarsBatch(String[] urls, Integer userId) {
		// Returns an empty list without touching the DAO when urls is null or empty or userId is
		// null, and also when the user belongs to no projects; otherwise the search is limited to
		// the user's project ids.
		if (urls == null || urls.length == 0 || userId == null) {
			return Collections.emptyList();
		}

		Integer[] projectIds = userService.getProjectIds(userId);
		if (projectIds.length == 0) {
			return Collections.emptyList();
		}

		return starDao.getStarsBatch(urls, projectIds);
	}

	@Override
	public void addStar(Star star) {
		// スターを追加
		starDao.insert(star);
		// 受け取り手のいるスターだけスターの通知に書き込み
		if(star.getAwardId() != null){
			StarNotify starNotify = createStarNotify(star);
			starNotifyDao.insert(starNotify);
		}
	}

	@Override
	public void removeStar(Star star) {
		// The stored star, not the passed one, is checked and deleted; the passed star only
		// supplies the id and the presenter to compare. An unknown id and a presenter mismatch
		// both raise err.star.access.
		Star entity = starDao.getStarById(star.getId());
		if (entity == null) {
			throw new BacklogRuntimeException("err.star.access");
		}
		if (star.getPresenterId().equals(entity.getPresenterId())) {
			starDao.delete(entity);
		} else {
			throw new BacklogRuntimeException("err.star.access");
		}
	}

	@Override
	public void removeIssueStar(String url, Integer projectId) {
	    // Passes the issue URL and a second pattern with #comment-% appended, so for a URL X the
	    // pattern is X#comment-%; both go to deleteIssueStar together with the project id.
	    starDao.deleteIssueStar(url, url + "#comment-%", projectId);
	}

	/**
	 * Called from addStar after starDao.insert, so it copies the star's id and its created and
	 * updated audit fields as the star holds them after that insert.
	 */
	private StarNotify createStarNotify(Star star) {
		StarNotify starNotify = new StarNotify();

		starNotify.setStarId(star.getId());
		starNotify.setCreated(star.getCreated());
		starNotify.setCreatedUserId(star.getCreatedUserId());
		starNotify.setUpdated(star.getUpdated());
		starNotify.setUpdatedUserId(star.getUpdatedUserId());

		return starNotify;
	}

}
