package jp.co.cyrera.backlog.support.star;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyrera.backlog.dto.StarNotifyDto;
import jp.co.cyrera.backlog.entity.User;

/**
 * <p>
 * StarMailPresenter.
 * </p>
 *
 */
public class StarMailPresenter {

	private User presenter;
	private List<StarNotifyDto> stars = new ArrayList<>();

	/**
	 * <p>
	 * Constructor for StarMailPresenter.
	 * </p>
	 *
	 * @param presenter a {@link jp.co.cyrera.backlog.entity.User} object.
	 */
	public StarMailPresenter(User presenter) {
		this.presenter = presenter;
	}

	/**
	 * <p>
	 * getPresenter.
	 * </p>
	 *
	 * @return a {@link jp.co.cyrera.backlog.entity.User} object.
	 */
	public User getPresenter() {
		return presenter;
	}

	/**
	 * <p>
	 * addStar.
	 * </p>
	 *
	 * @param star a {@link jp.co.cyrera.backlog.dto.StarNotifyDto} object.
	 */
	public void addStar(StarNotifyDto star) {
		stars.add(star);
	}

	/**
	 * <p>
	 * getStars.
	 * </p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public List<StarNotifyDto> getStars() {
		return Collections.unmodifiableList(stars);
	}

	/**
	 * <p>
	 * getStarCount.
	 * </p>
	 *
	 * @return a int.
	 */
	public int getStarCount() {
		return stars.size();
	}

}
