package jp.co.cyrera.backlog.support.star;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyrera.backlog.entity.User;

/**
 * <p>
 * StarMailUrlGroup.
 * </p>
 *
 */
public class StarMailUrlGroup  {

	private String title;
	private String url;
	private Map<User, StarMailPresenter> presenters = new HashMap<>();

	/**
	 * <p>
	 * Constructor for StarMailUrlGroup.
	 * </p>
	 *
	 * @param url a {@link java.lang.String} object.
	 * @param title a {@link java.lang.String} object.
	 */
	public StarMailUrlGroup(String url, String title) {
		this.url = url;
		this.title =title;
	}

	/**
	 * <p>
	 * getTitle.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * <p>
	 * getUrl.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * <p>
	 * addPresenter.
	 * </p>
	 *
	 * @param presenter a {@link jp.co.cyrera.backlog.support.star.StarMailPresenter} object.
	 */
	public void addPresenter(StarMailPresenter presenter) {
		presenters.put(presenter.getPresenter(), presenter);
	}

	/**
	 * <p>
	 * getPresenter.
	 * </p>
	 *
	 * @param presenter a {@link jp.co.cyrera.backlog.entity.User} object.
	 * @return a {@link jp.co.cyrera.backlog.support.star.StarMailPresenter} object.
	 */
	public StarMailPresenter getPresenter(User presenter) {
		return presenters.get(presenter);
	}

	/**
	 * <p>
	 * getPresenters.
	 * </p>
	 *
	 * @return a {@link java.util.Collection} object.
	 */
	public Collection<StarMailPresenter> getPresenters() {
		return presenters.values();
	}

	/**
	 * <p>
	 * getStarCount.
	 * </p>
	 *
	 * @return a int.
	 */
	public int getStarCount() {
		int sum = 0;
		for (StarMailPresenter presenter : presenters.values()) {
			sum += presenter.getStars().size();
		}
		return sum;
	}

}
