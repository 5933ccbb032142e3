// Stand-in for the IDE platform's project.
package com.intellij.openapi.project

class Project
