/*
 * Immutable name-and-path pair, fixed at construction, with getters and no setters.
 */
package jp.co.cyrera.backlog.dto.subversion;

/**
 * パンくずリストの 1 段 (ディレクトリ名と、ルートからそのディレクトリまでのパス)。
 */
public class RepositoryPath {

	private final String name;

	private final String path;

	public RepositoryPath(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
